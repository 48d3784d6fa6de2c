/*
 * Routes a generic notification to the Kakaotalk, email or SMS channel bean according to its
 * runtime class, and reports a type as supported when any of those three channels supports it.
 * Spring injects the three channels through the constructor, then init gathers them into the list
 * that isSupported reads, so isSupported relies on init having run; send checks the classes
 * directly and never reads that list.
 */
package com.vellalio.notifront.notification.channel;

import com.vellalio.notifront.common.exception.InternalException;
import com.vellalio.notifront.notification.model.EmailNotification;
import com.vellalio.notifront.notification.model.KakaotalkNotification;
import com.vellalio.notifront.notification.model.Notification;
import com.vellalio.notifront.notification.model.NotificationType;
import com.vellalio.notifront.notification.model.SmsNotification;

import jakarta.annotation.PostConstruct;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class NotificationChannelProxy implements NotificationChannel<Notification> {

    private final KakaotalkChannel kakaotalkChannel;
    private final EmailChannel emailChannel;
    private final SmsChannel smsChannel;

    /**
     * Stays null until init runs, so calling isSupported earlier would throw a
     * NullPointerException.
     */
    private List<NotificationChannel> channels;

    @PostConstruct
    public void init() {
        channels = Arrays.asList(kakaotalkChannel, emailChannel, smsChannel);
    }

    @Override
    public boolean isSupported(NotificationType type) {
        return channels.stream().anyMatch(c -> c.isSupported(type));
    }

    @Override
    public CompletableFuture<Void> send(Notification notification) {
        // The checks run in this order and the first match wins; a null notification or any other
        // subclass falls through to the InternalException.
        if (notification instanceof KakaotalkNotification) {
            return kakaotalkChannel.send(notification);
        }
        if (notification instanceof EmailNotification) {
            return emailChannel.send((EmailNotification) notification);
        }
        if (notification instanceof SmsNotification) {
            return smsChannel.send((SmsNotification) notification);
        }
        throw new InternalException("Not supported notification");
    }
}
