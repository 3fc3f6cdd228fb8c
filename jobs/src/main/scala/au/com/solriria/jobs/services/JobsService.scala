/*
 * Declares the asynchronous operations for reading and updating jobs and their executions, from
 * queueing a run through recording its start, progress and outcome.
 */
package au.com.solriria.jobs.services

import play.api.libs.json.JsValue
import scala.concurrent.Future
import au.com.solriria.jobs.model.Job
import au.com.solriria.jobs.model.JobStatus.JobStatus
import au.com.solriria.jobs.model.JobExecution
import au.com.solriria.jobs.model.JobExecutionReason.JobExecutionReason
import au.com.solriria.jobs.model.JobExecutionStatus.JobExecutionStatus

/**
 * == Overview ==
 *
 * Provides management functions for Jobs.
 *
 */
trait JobsService {

  /**
   * Find a job by id.
   */
  def findJob(jobId: Int): Future[Option[Job]]

  def findJobs(): Future[List[Job]] // scalastyle:ignore org.scalastyle.scalariform.MethodNamesChecker

  /**
   * Update the status of a job.
   */
  def updateJobStatus(jobId: Int, status: JobStatus): Future[Job]

  def findLatestExecutions(jobId: Int): Future[Seq[JobExecution]]

  /**
   * An Option result lets callers tell a missing active execution apart from a failed lookup.
   */
  def findActiveExecution(jobId: Int): Future[Option[JobExecution]]

  def findQueuedExecution(jobId: Int): Future[Option[JobExecution]]

  /**
   * Returns the newly queued execution record, tagged with the reason it was requested.
   */
  def queueExecution(jobId: Int, jobExecutionReason: JobExecutionReason): Future[JobExecution]

  def findExecution(jobExecutionId: Int): Future[Option[JobExecution]]

  /**
   * This and the following updates are keyed by execution id, not job id.
   */
  def recordExecutionStarted(jobExecutionId: Int): Future[JobExecution]

  /**
   * Progress is reported as separate counts of expected, completed and failed units of work, plus
   * a message.
   */
  def updateExecutionProgress(jobExecutionId: Int, expectedUnitsOfWork: Int,
    completeUnitsOfWork: Int, failedUnitsOfWork: Int, message: String): Future[JobExecution]

  def recordExecutionComplete(jobExecutionId: Int, outcome: JobExecutionStatus,
    message: Option[String], data: Option[JsValue]): Future[JobExecution]

}
