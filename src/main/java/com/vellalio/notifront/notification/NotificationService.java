package com.vellalio.notifront.notification;

import com.vellalio.notifront.common.Constants;
import com.vellalio.notifront.common.exception.ExternalException;
import com.vellalio.notifront.common.exception.InternalException;
import com.vellalio.notifront.common.exception.InvalidParameterException;
import com.vellalio.notifront.common.model.Page;
import com.vellalio.notifront.common.model.PageToken;
import com.vellalio.notifront.common.util.ListUtil;
import com.vellalio.notifront.notification.channel.NotificationChannel;
import com.vellalio.notifront.notification.channel.NotificationChannelProvider;
import com.vellalio.notifront.notification.model.JobStatus;
import com.vellalio.notifront.notification.model.Notification;
import com.vellalio.notifront.notification.model.entity.NotificationJob;
import com.vellalio.notifront.notification.model.entity.NotificationJobRepository;

import java.util.Date;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Registers notification jobs, sends immediate ones through the matching channel, and pages a
 * sender's jobs with cursor tokens.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class NotificationService {
    // 페이징 토큰 커서에 사용되는 키
    private static final String TOKEN_KEY_REGISTERED_AT = "registeredAt";
    private static final String TOKEN_KEY_ID = "id";

    private final ExecutorService asyncExecutorService;

    private final NotificationChannelProvider notificationChannelProvider;
    private final NotificationJobRepository notificationJobRepository;

    /**
     * Both getStatus overloads use this one builder, so tokens it issues always pass its own
     * validate.
     */
    private PageTokenBuilder getStatusPageTokenBuilder = new GetStatusPageTokenBuilder();

    /**
     * 새 메시징 작업 등록
     * <p>
     * 매개변수 reservationTime 으로 즉시전송/예약전송 여부를 판단한다.
     *    null 이거나 과거시간이면 즉시전송
     *    그 외에는 예약전송으로 판단한다.
     * <p>
     * 즉시전송시 메시징 작업을 DB에 기록하고,
     *    별도의 스레드풀로 메시지를 발송한 뒤 DB에 결과를 나중에 기록한다.
     * 즉시전송은 DB 쓰기성공 -> notificationChannel 예외 발생(미발송)의 상황이 있을 수 있으므로
     *    작업상태는 "진행중"으로 저장을 한다. (미결 처리된 작업)
     * 예약전송시 DB에 "진행예정" 상태로 저장한다.
     *
     * @param senderId String 메시지 발송 요청자 ID
     * @param notification Notification 메시지 작업
     * @param reservationTime Date 예약전송 시간
     * @return NotificationJob 등록된 메시지 발송 작업
     */
    @Transactional
    public NotificationJob register(String senderId, Notification notification, Date reservationTime) {
        log.info("register: senderId({}) notification({}) reservationTime({})"
            , senderId, notification, reservationTime);

        // Taken once so that an immediate job has the same registeredAt and estimatedAt.
        Date registeredAt = new Date();
        // The channel is resolved first, so an unsupported notification throws before anything is
        // saved.
        NotificationChannel channel = notificationChannelProvider.getChannel(notification)
            .orElseThrow(() -> new InternalException("Not supported notification"));

        NotificationJob job = NotificationJob.builder()
            .senderId(senderId)
            .notification(notification)
            .registeredAt(registeredAt)
            .estimatedAt(reservationTime)
            .status(JobStatus.PENDING)
            .build();

        // A null or earlier time sends now. A time equal to or after the current millisecond is
        // stored as reserved.
        if (isImmediately(reservationTime)) {
            // 즉시전송 작업
            job.setEstimatedAt(registeredAt);
            executeNotificationJob(channel, job);
        } else {
            // 예약전송 작업
            log.info("save as pending job: {}", job);
            // Reserved jobs are only saved here; this method never sends them.
            notificationJobRepository.save(job);
        }

        // For an immediate send the returned job is usually still PROGRESS, because the send
        // callback updates the same instance later.
        return job;
    }

    // 즉시전송 여부 판단
    private boolean isImmediately(Date reservationTime) {
        return reservationTime == null || reservationTime.compareTo(new Date()) < 0;
    }

    /**
     * 메시지 발송 작업 실행
     * <p>
     * 실제 메시지 발송 후 저장된 DB 작업상태를 변경하는 로직으로,
     * 즉시전송 작업의 경우 호출자(register)에 의해서 실행된다.
     *
     * @param channel NotificationChannel 메시지 발송 채널
     * @param job NotificationJob 메시지 발송 작업
     */
    @Transactional
    public void executeNotificationJob(NotificationChannel<Notification> channel, NotificationJob job) {
        // 시도횟수 증가 및 작업상태 변경
        job.setSentAt(new Date());
        // The count grows on every execution, so a job run again keeps its number of attempts.
        job.setTryCount(job.getTryCount() + 1);
        job.setStatus(JobStatus.PROGRESS);
        job.setExecutorId(Constants.EXECUTOR_ID);

        log.info("update job as progress: {}", job);
        // Flushing writes the PROGRESS row before the send starts. A send that never completes
        // then leaves the job visible as in progress.
        notificationJobRepository.save(job);
        notificationJobRepository.flush();

        // 메시지 발송 및 발송 완료 콜백
        // The send starts once the transaction commits, so the callback saves a committed row.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            @Override
            public void afterCommit() {
                channel.send(job.getNotification()).handleAsync((v, e) -> {
                    if (e != null) {
                        // CompletionException 으로 포장된 예외의 원인(cause)를 추출한다.
                        e = unwrapFutureException(e);

                        // 메시지 발송 오류
                        log.warn("fail to send notification(jobId: {}): {}", job.getId(), e.getMessage());
                        // Only ExternalException gives FAIL_EXT. Any other error, including a 4xx mapped
                        // to InternalException, gives FAIL_INT.
                        job.setStatus(e instanceof ExternalException ? JobStatus.FAIL_EXT : JobStatus.FAIL_INT);
                        job.setLastError(e.getMessage());
                    } else {
                        // 메시지 발송 성공
                        log.info("success to send notification(jobId: {})", job.getId());
                        job.setStatus(JobStatus.SUCCESS);
                    }

                    log.info("save job result: {}", job);
                    notificationJobRepository.save(job);
                    return null;
                }, asyncExecutorService);
            }
        });
    }

    // CompletionException 으로 포장된 예외의 원인(cause) 추출
    private Throwable unwrapFutureException(Throwable t) {
        // Dependent stages may get the error wrapped in one CompletionException. Only that layer
        // is removed, so the instanceof check above sees the channel's exception.
        if (t instanceof CompletionException) {
            return t.getCause();
        }
        return t;
    }

    /**
     * 메시지 발송 작업 목록을 조회한다.
     * 시작시점(페이지토큰)이 없는 경우 새로운 메시지부터 대상이 됨
     *
     * @param senderId String 메시지 발송 요청자 ID
     * @param size int 한 페이지 목록 크기
     * @return Page<NotificationJob> 메시지 발송 작업 상태 페이징 포맷
     */
    public Page<NotificationJob> getStatus(String senderId, int size) {
        log.info("getStatus: senderId({}), size({})", senderId, size);
        // Pageable.ofSize rejects a size below 1, so it is answered here as a parameter error.
        if (size <= 0) {
            throw new InvalidParameterException("Invalid size");
        }
        Slice<NotificationJob> jobSlice = notificationJobRepository.findAllBySenderId(senderId, Pageable.ofSize(size));

        Page<NotificationJob> jobPage = Page.<NotificationJob>builder()
            .data(jobSlice.getContent())
            .build();
        // A token is only issued when the slice reports more rows. The last row of this page
        // becomes the cursor for the next page.
        if (jobSlice.hasNext()) {
            // 다음 요청 페이지 토큰 생성
            NotificationJob lastJob = ListUtil.getLast(jobSlice.getContent());
            // The token carries the size, so later pages keep the first page's size.
            jobPage.setNextPageToken(getStatusPageTokenBuilder.build(senderId, lastJob, size));
        }

        return jobPage;
    }

    /**
     * 메시지 발송 작업 목록을 조회한다.
     * 페이지토큰이 가리키는 위치 다음부터 조회한다.
     *
     * @param senderId String 메시지 발송 요청자 ID
     * @param pageToken PageToken 페이지토큰
     * @return Page<NotificationJob> 메시지 발송 작업 상태 페이징 포맷
     */
    public Page<NotificationJob> getStatus(String senderId, PageToken pageToken) {
        log.info("getStatus: senderId({}), pageToken({})", senderId, pageToken);
        // This runs before the cursor reads, so the date, id and size below are non-null and the
        // size is positive.
        getStatusPageTokenBuilder.validate(senderId, pageToken);

        // Together the date and id mark the last job of the previous page. The query resumes after
        // it.
        Date cursorRegisteredAt = pageToken.getCursorDate(TOKEN_KEY_REGISTERED_AT);
        Long cursorId = pageToken.getCursorLong(TOKEN_KEY_ID);
        int size = pageToken.getSize();

        Slice<NotificationJob> jobSlice = notificationJobRepository.findNextAllBySenderId(senderId
            , cursorRegisteredAt, cursorId, Pageable.ofSize(size));

        Page<NotificationJob> jobPage = Page.<NotificationJob>builder()
            .data(jobSlice.getContent())
            .build();
        if (jobSlice.hasNext()) {
            // 다음 요청 페이지 토큰 생성
            NotificationJob lastJob = ListUtil.getLast(jobSlice.getContent());
            jobPage.setNextPageToken(getStatusPageTokenBuilder.build(senderId, lastJob, size));
        }

        return jobPage;
    }

    private interface PageTokenBuilder {
        /**
         * 페이지 토큰 검증
         *
         * @param senderId String 메시지 발송 요청자 ID
         * @param pageToken PageToken 페이지토큰
         * @throws InvalidParameterException 페이지토큰이 옳바르지 않는 경우
         */
        void validate(String senderId, PageToken pageToken);

        /**
         * 페이지토큰 생성
         *
         * @param senderId String 메시지 발송 요청자 ID
         * @param start NotificationJob 다음 페이지 시작 메시지 발송 작업
         * @param size int 페이지 크기
         * @return PageToken 새로 생성된 페이지토큰
         */
        PageToken build(String senderId, NotificationJob start, int size);
    }

    private static class GetStatusPageTokenBuilder implements PageTokenBuilder {
        // 페이징 토큰명에 들어갈 포맷스트링
        private static final String TOKEN_FMT_FOR_GET_STATUS = "%s@getStatus";

        @Override
        public void validate(String senderId, PageToken pageToken) {
            // The name ties a token to the sender and to getStatus. For sender "a1" it is
            // "a1@getStatus", so a token from another sender fails here.
            if (!String.format(TOKEN_FMT_FOR_GET_STATUS, senderId).equals(pageToken.getName())) {
                throw new InvalidParameterException("Invalid pageToken - wrong name");
            }

            if (pageToken.getCursorDate(TOKEN_KEY_REGISTERED_AT) == null) {
                throw new InvalidParameterException("Invalid pageToken - wrong cursor");
            }
            if (pageToken.getCursorLong(TOKEN_KEY_ID) == null) {
                throw new InvalidParameterException("Invalid pageToken - wrong cursor");
            }
            // Rejecting a size of 0 or less stops Pageable.ofSize from throwing on a bad token.
            if (pageToken.getSize() == null || pageToken.getSize() <= 0) {
                throw new InvalidParameterException("Invalid pageToken - missing size");
            }
        }

        @Override
        public PageToken build(String senderId, NotificationJob start, int size) {
            // The cursor keys must match the ones validate and getStatus read.
            return PageToken.builder()
                .name(String.format(TOKEN_FMT_FOR_GET_STATUS, senderId))
                .size(size)
                .build()
                .addCursorDate(TOKEN_KEY_REGISTERED_AT, start.getRegisteredAt())
                .addCursorLong(TOKEN_KEY_ID, start.getId());
        }
    }
}
