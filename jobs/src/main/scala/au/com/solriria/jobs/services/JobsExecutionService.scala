package au.com.solriria.jobs.services

import scala.concurrent.Future
import au.com.solriria.jobs.model.JobExecution

/**
 * == Overview ==
 *
 * Service that can be used to trigger execution of a job.
 *
 */
trait JobsExecutionService {

  /**
   * The returned future fails if the job cannot be executed.
   */
  def executeJob(jobId: Int): Future[JobExecution]

}
