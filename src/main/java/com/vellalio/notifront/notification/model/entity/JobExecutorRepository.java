/*
 * Stores executor records keyed by string id and deletes stale ones, which makes jobs still
 * pointing at them reclaimable.
 */
package com.vellalio.notifront.notification.model.entity;

import java.util.Date;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface JobExecutorRepository extends JpaRepository<JobExecutor, String> {
  /**
   * Bulk JPQL delete of executors not modified since expiredTime; it needs an active transaction
   * and returns the number of rows removed.
   */
  @Modifying
  @Query("""
      DELETE FROM JobExecutor e
      WHERE e.modifiedAt < :expiredTime
      """)
  int deleteGarbage(@Param("expiredTime") Date expiredTime);
}
