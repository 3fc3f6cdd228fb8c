/*
 * Holds blank Job and summary values with zero counts, no optional data and Uninitialised status.
 */
package au.com.solriria.jobs.model

object JobDataProvider {
  val emptyExecutionSummary = JobExecutionSummary(None, None, None, None, 0, 0, 0, 0, 0, 0, 0)

  val empty = Job(0, "", "", None, "", None, JobStatus.Uninitialised, emptyExecutionSummary)
}
