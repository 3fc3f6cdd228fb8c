package au.com.solriria.jobs.services

import java.util.Date
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.{Inject, Singleton}

import scala.collection.concurrent.TrieMap
import scala.collection.mutable
import scala.concurrent.{ExecutionContext, Future}

import play.api.libs.iteratee.Execution.trampoline
import play.api.libs.json.JsValue

import au.com.solriria.jobs.model._
import au.com.solriria.jobs.model.{JobExecutionReason => JER}
import au.com.solriria.jobs.model.{JobExecutionStatus => JES}
import au.com.solriria.jobs.model.{JobStatus => JS}

/**
 * Stores all job details in memory.
 */
@Singleton
class InMemoryJobsService @Inject() (implicit val executionContext: ExecutionContext) extends JobsService {

  // Futures on several threads read and write these maps, so they are concurrent maps.
  val jobs: mutable.Map[Int, Job] = TrieMap()

  val jobExecutions: mutable.Map[Int, JobExecution] = TrieMap()

  val jobExecutionId = new AtomicInteger()

  /**
   * Summary counts are rebuilt from jobExecutions on every lookup, so the counts stored on the job
   * are never returned; its other summary fields are kept as stored.
   */
  override def findJob(jobId: Int): Future[Option[Job]] = Future.successful {
    jobs.get(jobId).map { j =>
      val jes = j.jobExecutionSummary
      j.copy(jobExecutionSummary = jes.copy(
        totalExecutions = jobExecutions.values.count(_.jobId == jobId),
        failedExecutions = jobExecutions.values.count(je => je.jobId == jobId && je.jobExecutionStatus == JES.Failed),
        queuedExecutions = jobExecutions.values.count(je => je.jobId == jobId && je.jobExecutionStatus == JES.Queued),
        runningExecutions = jobExecutions.values.count(je => je.jobId == jobId && je.jobExecutionStatus == JES.Running),
        completedExecutions = jobExecutions.values.count(je => je.jobId == jobId && je.jobExecutionStatus == JES.Complete),
        erroredExecutions = jobExecutions.values.count(je => je.jobId == jobId && je.jobExecutionStatus == JES.Errored),
        cancelledExecutions = jobExecutions.values.count(je => je.jobId == jobId && je.jobExecutionStatus == JES.Cancelled)))
    }
  }

  override def recordExecutionStarted(jobExecutionId: Int): Future[JobExecution] = updateJobExecution(jobExecutionId, jobExecution => jobExecution.copy(jobExecutionStatus = JES.Running))

  /**
   * Returns every execution of the job in map order, not only recent ones.
   */
  override def findLatestExecutions(jobId: Int): Future[Seq[JobExecution]] = Future.successful(jobExecutions.values.filter(_.jobId == jobId).toSeq)

  override def recordExecutionComplete(jobExecutionId: Int, outcome: JobExecutionStatus.JobExecutionStatus,
    message: Option[String], data: Option[JsValue]): Future[JobExecution] =
    updateJobExecution(jobExecutionId, jobExecution => jobExecution.copy(jobExecutionStatus = outcome, message = message, data = data))

  override def updateExecutionProgress(jobExecutionId: Int, expectedUnitsOfWork: Int, completeUnitsOfWork: Int, failedUnitsOfWork: Int,
    message: String): Future[JobExecution] =
    updateJobExecution(jobExecutionId, jobExecution =>
      jobExecution.copy(message = Some(message), unitsOfWork = expectedUnitsOfWork, completedUnitsOfWork = completeUnitsOfWork,
        failedUnitsOfWork = failedUnitsOfWork))

  override def findActiveExecution(jobId: Int): Future[Option[JobExecution]] = Future.successful {
    // If several executions for the job are running, the one queued earliest is returned.
    jobExecutions.values.filter(jobExecution => jobExecution.jobExecutionStatus == JES.Running && jobExecution.jobId == jobId).toSeq.sortBy(_.queuedAt).headOption
  }

  /**
   * @return All jobs.
   */
  override def findJobs(): Future[List[Job]] = Future.successful(jobs.values.toList)

  /**
   * @param jobId The job to find a queued execution for.
   * @return The earliest queued execution, if any.
   */
  override def findQueuedExecution(jobId: Int): Future[Option[JobExecution]] = Future.successful {
    jobExecutions.values.filter(jobExecution => jobExecution.jobExecutionStatus == JES.Queued && jobExecution.jobId == jobId).toSeq.sortBy(_.queuedAt).headOption
  }

  /**
   * @param jobId The job to get an execution for.
   * @param jobExecutionReason The reason this execution has been queued.
   * @return The new or already queued execution.
   */
  override def queueExecution(jobId: Int, jobExecutionReason: JER.JobExecutionReason): Future[JobExecution] = findJob(jobId).flatMap {
    // Thrown inside flatMap, so the caller gets a failed future rather than an exception.
    case None => throw new IllegalArgumentException(s"No job with id [$jobId] exists.")
    case Some(job) => synchronized {
      // A job has at most one queued execution: an existing one is returned unchanged, and the new
      // request's reason is not recorded. The lookup is already complete, so on the trampoline the
      // check and the insert both run under this lock.
      findQueuedExecution(jobId).flatMap {
        case None =>
          val id = jobExecutionId.getAndIncrement
          val execution: JobExecution = JobExecutionDataProvider.empty.copy(
            id,
            jobId = jobId,
            queuedAt = new Date(),
            jobExecutionStatus = JES.Queued,
            jobExecutionReason = jobExecutionReason
          )
          jobExecutions += (id -> execution)
          Future.successful(execution)
        case Some(queuedExecution) =>
          Future.successful(queuedExecution)
      }(trampoline)
    }
  }

  /**
   * @param jobId The job to update.
   * @param status The status to apply.
   * @return The updated job.
   * @throws IllegalArgumentException if this job does not exist.
   */
  override def updateJobStatus(jobId: Int, status: JS.JobStatus): Future[Job] = findJob(jobId).map {
    // Thrown inside map, so the returned future fails rather than the call throwing.
    case None => throw new IllegalArgumentException(s"No job with id [$jobId] exists.")
    case Some(job) =>
      val updatedJob = job.copy(jobStatus = status)
      // The stored job also takes the counts just recomputed by findJob; they are rebuilt again on
      // the next read.
      jobs += (jobId -> updatedJob)
      updatedJob
  }

  /**
   * @param jobExecutionId The job execution to retrieve.
   * @return The job execution.
   */
  override def findExecution(jobExecutionId: Int): Future[Option[JobExecution]] = Future.successful(jobExecutions.get(jobExecutionId))

  /**
   * Creates a job with the given details and stores it.
   */
  def createJob(name: String, group: String, schedule: Option[String], actorName: String, timeout: Option[Long]): Future[Job] = {
    // Jobs and executions draw ids from the same counter, so a job id never equals an execution
    // id; the first id handed out is 0.
    val id = jobExecutionId.getAndIncrement
    val job = JobDataProvider.empty.copy(id, name, group, schedule, actorName, timeout)
    jobs += (id -> job)
    Future.successful(job)
  }

  private def updateJobExecution(jobExecutionId: Int, updateFunction: JobExecution => JobExecution): Future[JobExecution] = {
    jobExecutions.get(jobExecutionId) match {
      // Unknown ids give a failed future instead of throwing, so callers handle both cases the
      // same way.
      case None => Future.failed(new RuntimeException(s"Unknown job execution [$jobExecutionId]."))
      case Some(jobExecution) =>
        val updatedJobExecution = updateFunction(jobExecution)
        // The updated copy replaces the stored entry.
        jobExecutions += (jobExecutionId -> updatedJobExecution)
        Future.successful(updatedJobExecution)
    }
  }
}
