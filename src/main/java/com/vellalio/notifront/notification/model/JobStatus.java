/*
 * Job lifecycle states, persisted by name in the job's status column.
 */
package com.vellalio.notifront.notification.model;

public enum JobStatus {
  PENDING,
  PROGRESS,
  SUCCESS,
  FAIL_INT,
  FAIL_EXT
}
