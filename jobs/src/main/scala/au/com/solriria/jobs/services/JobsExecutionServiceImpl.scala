/*
 * Turns a job execution request into an ask to the jobs-manager actor and maps the reply to a
 * Future of JobExecution.
 */
package au.com.solriria.jobs.services

import scala.concurrent.Future
import javax.inject._
import au.com.solriria.jobs.services.JobsManagerProtocol._
import scala.concurrent.ExecutionContext
import akka.actor.ActorRef
import akka.pattern.ask
import akka.util.Timeout
import scala.concurrent.duration._
import au.com.solriria.jobs.model.JobExecution

class JobsExecutionServiceImpl @Inject() (
    @Named("jobs-manager") val jobsManager: ActorRef)(
        implicit val executionContext: ExecutionContext) extends JobsExecutionService {

  /**
   * If no reply arrives within 10 seconds, the returned future fails with an ask timeout.
   */
  implicit val timeout: Timeout = 10.seconds

  override def executeJob(jobId: Int): Future[JobExecution] = {
    (jobsManager ? ExecuteJob(jobId)) map {
      case JobExecuted(jobExecution) =>
        jobExecution
      // For example, job 3 with reason "No response from supervisor." fails with "Failed to
      // execute job [3] - [No response from supervisor.]"; any other reply fails the future with a
      // MatchError.
      case JobExecutionFailed(_, reason) =>
        throw new RuntimeException(s"Failed to execute job [${jobId}] - [${reason}]")
    }
  }

}
