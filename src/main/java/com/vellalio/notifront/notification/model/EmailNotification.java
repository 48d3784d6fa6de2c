/*
 * An email notification whose type both constructors fix to EMAL, so objects made through the
 * builder or the no-argument constructor carry it.
 */
package com.vellalio.notifront.notification.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class EmailNotification extends Notification {
  private String emailAddress;

  private String title;

  private String content;

  public EmailNotification() {
    super(NotificationType.EMAL);
  }

  public EmailNotification(String emailAddress, String title, String content) {
    super(NotificationType.EMAL);

    this.emailAddress = emailAddress;
    this.title = title;
    this.content = content;
  }
}
