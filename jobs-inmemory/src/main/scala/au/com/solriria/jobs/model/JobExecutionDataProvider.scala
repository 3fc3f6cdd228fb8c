/*
 * Holds a blank Queued, Manual JobExecution with zero ids and an epoch Date.
 */
package au.com.solriria.jobs.model

import java.util.Date

object JobExecutionDataProvider {
  val empty = JobExecution(0, 0, new Date(0), None, None, None, 0, 0, 0, JobExecutionStatus.Queued, JobExecutionReason.Manual, None)
}
