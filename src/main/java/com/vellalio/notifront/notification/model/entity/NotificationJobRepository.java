/*
 * Moves notification jobs between executors and pages a sender's jobs. An executor claims due,
 * unowned PENDING jobs by stamping its id on them and can then load them by status and id.
 * FAIL_EXT jobs, and jobs whose executor has no JobExecutor row, are released to PENDING with no
 * owner for a later claim.
 */
package com.vellalio.notifront.notification.model.entity;

import com.vellalio.notifront.notification.model.JobStatus;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface NotificationJobRepository extends JpaRepository<NotificationJob, Long> {
  /**
   * Native SQL: the inner select locks up to limit pending, unowned rows due between the bounds
   * inclusive, oldest registration first, and the outer update stamps executorId on them and
   * returns the count; status stays PENDING.
   */
  @Modifying
  @Query(value = """
      UPDATE notification_job j
      SET j.executor_id = :executorId
      WHERE j.id IN (
        SELECT id FROM notification_job
        WHERE status = 'PENDING'
          AND executor_id IS NULL
          AND (estimated_at BETWEEN :estimatedFrom AND :estimatedTo)
        ORDER BY registered_at LIMIT :limit FOR UPDATE)
      """, nativeQuery = true)
  int updatePendingToMine(@Param("executorId") String executorId,
                          @Param("estimatedFrom") Date estimatedFrom,
                          @Param("estimatedTo") Date estimatedTo,
                          @Param("limit") Integer limit);

  /**
   * Releases owned FAIL_EXT jobs due in the window to PENDING with no owner; FAIL_INT jobs are
   * left as they are.
   */
  @Modifying
  @Query("""
      UPDATE NotificationJob j
      SET j.status = 'PENDING', j.executorId = null
      WHERE j.status = 'FAIL_EXT'
        AND j.executorId IS NOT NULL
        AND (estimatedAt BETWEEN :estimatedFrom AND :estimatedTo)
      """)
  int updateFailedToNonOwned(@Param("estimatedFrom") Date estimatedFrom,
                             @Param("estimatedTo") Date estimatedTo);

  /**
   * Releases PENDING or PROGRESS jobs whose executorId has no JobExecutor row, for example after
   * deleteGarbage removed that executor.
   */
  @Modifying
  @Query("""
      UPDATE NotificationJob j
      SET j.status = 'PENDING', j.executorId = null
      WHERE j.status IN('PENDING', 'PROGRESS')
        AND j.executorId IS NOT NULL
        AND (estimatedAt BETWEEN :estimatedFrom AND :estimatedTo)
        AND NOT EXISTS (SELECT e FROM JobExecutor e WHERE e.id = j.executorId)
      """)
  int updateGarbageToNonOwned(@Param("estimatedFrom") Date estimatedFrom,
                              @Param("estimatedTo") Date estimatedTo);

  List<NotificationJob> findAllByStatusAndExecutorIdOrderByRegisteredAt(JobStatus status,
                                                                        String executorId);

  Slice<NotificationJob> findAllBySenderId(String senderId, Pageable pageable);

  /**
   * Next page after a known row: keeps rows with registeredAt at or after the given time and id
   * greater than the given id, ordered by registeredAt, then id.
   */
  @Query("""
      SELECT j FROM NotificationJob j
      WHERE j.senderId = :senderId
        AND j.registeredAt >= :registeredAt
        AND j.id > :id
      ORDER BY j.registeredAt, j.id
      """)
  Slice<NotificationJob> findNextAllBySenderId(@Param("senderId") String senderId,
                                               @Param("registeredAt") Date registeredAt,
                                               @Param("id") Long id,
                                               Pageable pageable);
}
