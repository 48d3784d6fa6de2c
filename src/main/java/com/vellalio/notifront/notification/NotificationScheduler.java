/*
 * Runs three periodic tasks for this executor instance. A keepalive saves its JobExecutor row; a
 * cleanup deletes stale executor rows and releases garbage and failed jobs; a worker claims
 * pending jobs and sends each one through the matching channel. Cleanup and execution both use a
 * window that runs from executeGiveupTime milliseconds ago up to now, and each runs in a single
 * transaction. Intervals and limits come from the schedule.* properties.
 */
package com.vellalio.notifront.notification;

import com.vellalio.notifront.common.Constants;
import com.vellalio.notifront.notification.channel.NotificationChannelProvider;
import com.vellalio.notifront.notification.model.JobStatus;
import com.vellalio.notifront.notification.model.entity.JobExecutor;
import com.vellalio.notifront.notification.model.entity.JobExecutorRepository;
import com.vellalio.notifront.notification.model.entity.NotificationJob;
import com.vellalio.notifront.notification.model.entity.NotificationJobRepository;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class NotificationScheduler {
    private final NotificationChannelProvider notificationChannelProvider;
    private final NotificationService notificationService;
    private final JobExecutorRepository jobExecutorRepository;
    private final NotificationJobRepository notificationJobRepository;
    private final Properties properties;


    /**
     * Re-saves the row with this instance's fixed id on every tick; fixedDelay counts the interval
     * from the end of the previous run.
     */
    @Scheduled(fixedDelayString = "${schedule.keepalive-interval}")
    public void keepaliveExecutor() {
        log.debug("start to keepalive executor");

        JobExecutor executor = JobExecutor.builder()
                .id(Constants.EXECUTOR_ID)
                .build();

        jobExecutorRepository.save(executor);
    }

    @Scheduled(fixedDelayString = "${schedule.cleanup-interval}")
    @Transactional
    public void cleanupGarbageExecutors() {
        log.debug("start to cleanup executor");

        EstimatedRange range = calcEstimatedRange();

        // delete garbage job executors
        log.debug("cleanup garbage executors");
        // The cutoff allows two missed keepalives; for example, an interval of 10000 ms gives a
        // cutoff 20000 ms before now.
        long keepaliveGuardMillis = properties.keepaliveInterval * 2;
        Date expiredTime = new Date(System.currentTimeMillis() - keepaliveGuardMillis);
        int deletedExecutorCount = jobExecutorRepository.deleteGarbage(expiredTime);
        if (deletedExecutorCount > 0) {
            log.info("{} garbage executors deleted", deletedExecutorCount);
        }

        // update garbage jobs to non-owned
        log.debug("cleanup garbage jobs");
        // Both job updates receive the same giveup window, computed once at the start of this run.
        int garbageJobCount = notificationJobRepository.updateGarbageToNonOwned(range.from, range.to);
        if (garbageJobCount > 0) {
            log.info("{} garbage jobs updated", garbageJobCount);
        }


        // update failed jobs to non-owned
        log.debug("cleanup failed jobs");
        int failedJobCount = notificationJobRepository.updateFailedToNonOwned(range.from, range.to);
        if (failedJobCount > 0) {
            log.info("{} failed jobs updated", failedJobCount);
        }
    }

    @Scheduled(fixedDelayString = "${schedule.execute-interval}")
    @Transactional
    public void executePendingJob() {
        log.debug("start to execute pending job");
        EstimatedRange range = calcEstimatedRange();

        log.debug("mark pending jobs");
        // Claims at most executeFetchMax jobs in the window for this executor and returns how
        // many; the rows are then read back by PENDING status and executor id rather than taken
        // from this count.
        int pendingJobCount = notificationJobRepository.updatePendingToMine(Constants.EXECUTOR_ID, range.from, range.to, properties.getExecuteFetchMax());
        log.debug("found {} pending jobs from estimated({} ~ {})", pendingJobCount, range.from, range.to);

        if (pendingJobCount > 0) {
            log.debug("fetch pending jobs");
            // Ordered by registration time, so this loop runs the jobs oldest first.
            List<NotificationJob> jobs = notificationJobRepository.findAllByStatusAndExecutorIdOrderByRegisteredAt(JobStatus.PENDING, Constants.EXECUTOR_ID);

            log.info("execute {} pending jobs", jobs.size());

            // A job whose notification has no channel is not sent; instead it is marked FAIL_INT
            // with an error message and saved.
            jobs.forEach(job ->
                    notificationChannelProvider.getChannel(job.getNotification())
                            .ifPresentOrElse(channel -> notificationService.executeNotificationJob(channel, job), () -> {
                                // not supported notifications
                                log.error("not supported notification: {}", job.getNotification());
                                // Setting FAIL_INT keeps the job out of the PENDING fetch on later
                                // runs.
                                job.setStatus(JobStatus.FAIL_INT);
                                job.setLastError("Not supported notification");
                                notificationJobRepository.save(job);
                            })
            );
        }
    }

    /**
     * For example, with executeGiveupTime 60000 at time T, the range runs from T-60000 ms to T; a
     * null property fails when it is unboxed.
     */
    private EstimatedRange calcEstimatedRange() {
        long current = System.currentTimeMillis();
        return new EstimatedRange(new Date(current - properties.getExecuteGiveupTime()), new Date(current));
    }

    /**
     * Bound from the schedule.* keys; the interval and giveup values are milliseconds because they
     * feed fixedDelay and date arithmetic, while executeFetchMax is a job count.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @ConfigurationProperties("schedule")
    public static class Properties {
        private Integer keepaliveInterval;
        private Integer cleanupInterval;
        private Integer executeInterval;
        private Integer executeGiveupTime;
        private Integer executeFetchMax;
    }

    @AllArgsConstructor
    private static class EstimatedRange {
        private Date from;
        private Date to;
    }
}
