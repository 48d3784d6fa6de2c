/*
 * Picks a channel by asking each injected channel, in list order, whether it supports the
 * notification's type. The first match wins, and an empty Optional means no channel does.
 */
package com.vellalio.notifront.notification.channel;

import com.vellalio.notifront.notification.model.Notification;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class NotificationChannelProvider {
    private final List<NotificationChannel> notificationChannels;

    public Optional<NotificationChannel> getChannel(Notification notification) {
        return notificationChannels.stream()
            .filter(c -> c.isSupported(notification.getType()))
            .findFirst();
    }
}
