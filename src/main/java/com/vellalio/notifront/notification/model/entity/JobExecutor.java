package com.vellalio.notifront.notification.model.entity;

import com.vellalio.notifront.common.jpa.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One row per running server; its modifiedAt tells when the server last kept it alive.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "job_executor")
public class JobExecutor extends BaseEntity {
  @Id
  @Column(name = "id")
  private String id;
}
