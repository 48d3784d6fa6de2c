/*
 * JPA entity for one queued notification send: the sender, the notification stored as longtext
 * through NotificationConverter, registration and due times, status, attempt count, last error and
 * the claiming executor. The first index serves paging a sender's jobs in registration order. The
 * second serves the claim and release queries, which filter by status, executor and due time.
 */
package com.vellalio.notifront.notification.model.entity;

import com.vellalio.notifront.common.jpa.BaseEntity;
import com.vellalio.notifront.common.jpa.NotificationConverter;
import com.vellalio.notifront.notification.model.JobStatus;
import com.vellalio.notifront.notification.model.Notification;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "notification_job", indexes = {
    @Index(columnList = "senderId, registeredAt, id"),
    @Index(columnList = "status, executorId, estimatedAt")
})
public class NotificationJob extends BaseEntity {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;

  @Column(name = "sender_id", nullable = false)
  private String senderId;

  @Column(name = "notification", columnDefinition = "longtext", nullable = false)
  @Convert(converter = NotificationConverter.class)
  private Notification notification;

  @Column(name = "registered_at", nullable = false)
  private Date registeredAt;

  // Due time; claim and release queries only touch jobs whose estimatedAt lies inside the window
  // they are given.
  @Column(name = "estimated_at", nullable = false)
  private Date estimatedAt;

  @Column(name = "sent_at")
  private Date sentAt;

  @Column(name = "status", nullable = false)
  @Enumerated(EnumType.STRING)
  private JobStatus status;

  @Column(name = "try_count", nullable = false)
  @Builder.Default
  private Integer tryCount = 0;

  @Column(name = "last_error", columnDefinition = "longtext")
  private String lastError;

  // Null means unclaimed; updatePendingToMine sets it, and the release queries clear it.
  @Column(name = "executor_id")
  private String executorId;
}
