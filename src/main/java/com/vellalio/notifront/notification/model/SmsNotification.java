/*
 * An SMS notification whose type both constructors fix to SMS, so objects made through the builder
 * or the no-argument constructor carry it.
 */
package com.vellalio.notifront.notification.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class SmsNotification extends Notification {
  private String phoneNumber;

  private String title;

  private String content;

  public SmsNotification() {
    super(NotificationType.SMS);
  }

  public SmsNotification(String phoneNumber, String title, String content) {
    super(NotificationType.SMS);

    this.phoneNumber = phoneNumber;
    this.title = title;
    this.content = content;
  }
}
