/*
 * Delivery channel contract: the provider selects a channel with isSupported, and send reports
 * success or failure through the returned future.
 */
package com.vellalio.notifront.notification.channel;

import com.vellalio.notifront.notification.model.Notification;
import com.vellalio.notifront.notification.model.NotificationType;

import java.util.concurrent.CompletableFuture;

public interface NotificationChannel<T extends Notification> {
    boolean isSupported(NotificationType type);
    CompletableFuture<Void> send(T notification);
}
