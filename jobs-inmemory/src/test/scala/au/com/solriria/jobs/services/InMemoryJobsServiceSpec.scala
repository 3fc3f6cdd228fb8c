/*
 * Drives InMemoryJobsService directly, without Play or actors, blocking on each future for up to
 * five seconds. It checks how a job's summary counts executions by status, that a job keeps a
 * single queued execution, which running execution is found first, and how unknown ids are
 * reported.
 */
package au.com.solriria.jobs.services

import scala.concurrent.{Await, Future}
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

import org.junit.runner.RunWith
import org.specs2.mutable.Specification
import org.specs2.runner.JUnitRunner

import au.com.solriria.jobs.model.{JobExecutionSummary, JobStatus}
import au.com.solriria.jobs.model.JobExecutionReason.{Manual, Scheduled}
import au.com.solriria.jobs.model.JobExecutionStatus.{Complete, Failed}

@RunWith(classOf[JUnitRunner])
class InMemoryJobsServiceSpec extends Specification {

  def await[T](future: Future[T]): T = Await.result(future, 5.seconds)

  "The in-memory jobs service" should {

    "count a job's executions by status in its summary" in {
      val service = new InMemoryJobsService
      val job = await(service.createJob("counted", "test", None, "/user/worker", None))
      val complete = await(service.queueExecution(job.id, Manual))
      await(service.recordExecutionComplete(complete.id, Complete, None, None))
      val failed = await(service.queueExecution(job.id, Manual))
      await(service.recordExecutionComplete(failed.id, Failed, None, None))
      val running = await(service.queueExecution(job.id, Manual))
      await(service.recordExecutionStarted(running.id))
      // This fourth execution is never started, so it stays queued.
      await(service.queueExecution(job.id, Manual))
      // Of the four executions, one is completed, one failed, one started (running) and one
      // untouched (queued), with none errored or cancelled. The job returned from the status
      // update carries these counts in its summary.
      await(service.updateJobStatus(job.id, JobStatus.Ready)).jobExecutionSummary must_==
        JobExecutionSummary(None, None, None, None, totalExecutions = 4, completedExecutions = 1, failedExecutions = 1,
          erroredExecutions = 0, cancelledExecutions = 0, runningExecutions = 1, queuedExecutions = 1)
    }

    "keep at most one queued execution per job, and find the earliest running one first" in {
      val service = new InMemoryJobsService
      val job = await(service.createJob("queued", "test", None, "/user/worker", None))
      val first = await(service.queueExecution(job.id, Manual))
      // Queuing while an execution is still queued returns that same execution, even with a
      // different reason.
      await(service.queueExecution(job.id, Scheduled)) must_== first
      await(service.findQueuedExecution(job.id)) must beSome(first)
      await(service.recordExecutionStarted(first.id))
      // The pause keeps the two executions' times from falling in the same millisecond, so
      // "earliest" below cannot rest on a tie.
      Thread.sleep(5)
      // The first execution is no longer queued once started, so queuing now creates a new one.
      val second = await(service.queueExecution(job.id, Scheduled))
      second.id must_!= first.id
      await(service.recordExecutionStarted(second.id))
      // With two executions running, the one started first is returned.
      await(service.findActiveExecution(job.id)).map(_.id) must beSome(first.id)
      await(service.findQueuedExecution(job.id)) must beNone
    }

    "fail its futures for an unknown job or execution" in {
      val service = new InMemoryJobsService
      // The message argument of `throwA` is matched as a regular expression, so the brackets are
      // escaped.
      await(service.queueExecution(7, Manual)) must throwA[IllegalArgumentException]("No job with id \\[7\\]")
      await(service.updateJobStatus(7, JobStatus.Ready)) must throwA[IllegalArgumentException]("No job with id \\[7\\]")
      await(service.recordExecutionStarted(7)) must throwA[RuntimeException]("Unknown job execution \\[7\\]")
      // An unknown job is not a failure for `findJob`, which gives None instead.
      await(service.findJob(7)) must beNone
    }
  }
}
