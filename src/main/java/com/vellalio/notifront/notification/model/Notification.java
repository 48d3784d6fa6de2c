package com.vellalio.notifront.notification.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.Getter;

/**
 * The JSON type property names the subclass by its NotificationType, both in requests and in the
 * stored column.
 */
@Getter
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = KakaotalkNotification.class, name = "KAKAOTALK"),
    @JsonSubTypes.Type(value = SmsNotification.class, name = "SMS"),
    @JsonSubTypes.Type(value = EmailNotification.class, name = "EMAL")
})
public abstract class Notification {
  private final NotificationType type;

  protected Notification(NotificationType type) {
    this.type = type;
  }
}
