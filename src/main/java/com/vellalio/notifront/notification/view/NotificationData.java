/*
 * Presents a NotificationJob as a JSON-ready view: the static of factory copies the job's fields
 * one-to-one through the Lombok builder, and Jackson leaves out any field that is null.
 */
package com.vellalio.notifront.notification.view;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.vellalio.notifront.notification.model.JobStatus;
import com.vellalio.notifront.notification.model.Notification;
import com.vellalio.notifront.notification.model.entity.NotificationJob;

import java.util.Date;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NotificationData {
    private Long jobId;
    private String senderId;
    private Notification notification;


    /**
     * Each of the three timestamps is written as a fourteen-digit string, year first down to
     * seconds, always in UTC whatever the server's time zone.
     */
    @JsonFormat(
            shape = JsonFormat.Shape.STRING,
            pattern = "yyyyMMddHHmmss",
            timezone="UTC"
    )
    private Date registeredAt;

    @JsonFormat(
            shape = JsonFormat.Shape.STRING,
            pattern = "yyyyMMddHHmmss",
            timezone="UTC"
    )
    private Date estimatedAt;

    @JsonFormat(
            shape = JsonFormat.Shape.STRING,
            pattern = "yyyyMMddHHmmss",
            timezone="UTC"
    )
    private Date sentAt;
    private JobStatus jobStatus;
    private Integer tryCount;
    private String lastError;

    /**
     * Only two fields are renamed on the way (getId to jobId, getStatus to jobStatus); a null job
     * throws NullPointerException at the first getter.
     */
    public static NotificationData of(NotificationJob job) {
        return NotificationData.builder()
                .jobId(job.getId())
                .senderId(job.getSenderId())
                .notification(job.getNotification())
                .registeredAt(job.getRegisteredAt())
                .estimatedAt(job.getEstimatedAt())
                .sentAt(job.getSentAt())
                .jobStatus(job.getStatus())
                .tryCount(job.getTryCount())
                .lastError(job.getLastError())
                .build();
    }
}
