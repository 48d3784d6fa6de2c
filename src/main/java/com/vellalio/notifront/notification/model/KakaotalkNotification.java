/*
 * Carries a talk id, title and content for a notification whose type is set to KAKAOTALK by both
 * constructors, so even an empty instance carries that type.
 */
package com.vellalio.notifront.notification.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class KakaotalkNotification extends Notification {
  private String talkId;

  private String title;

  private String content;

  public KakaotalkNotification() {
    super(NotificationType.KAKAOTALK);
  }

  public KakaotalkNotification(String talkId, String title, String content) {
    super(NotificationType.KAKAOTALK);

    this.talkId = talkId;
    this.title = title;
    this.content = content;
  }
}
