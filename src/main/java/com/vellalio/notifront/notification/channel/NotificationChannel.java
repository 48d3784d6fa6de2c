package com.vellalio.notifront.notification.channel;

import com.vellalio.notifront.notification.model.Notification;

import java.util.concurrent.CompletableFuture;

/**
 * Implementations are chosen through isSupported. send completes its future when delivery ends.
 */
public interface NotificationChannel {
    boolean isSupported(Notification notification);
    CompletableFuture<Void> send(Notification notification);
}
