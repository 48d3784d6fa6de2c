/*
 * Carries a registration request body; @NotNull marks notification as required once bean
 * validation runs, while reservationTime has no constraint and may be absent.
 */
package com.vellalio.notifront.notification.view;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.vellalio.notifront.notification.model.Notification;

import jakarta.validation.constraints.NotNull;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class RegisterRequest {
    @NotNull
    private Notification notification;

    /**
     * Parsed from the same fourteen-digit UTC form that NotificationData writes.
     */
    @JsonFormat(
            shape = JsonFormat.Shape.STRING,
            pattern = "yyyyMMddHHmmss",
            timezone="UTC"
    )
    private Date reservationTime;
}
