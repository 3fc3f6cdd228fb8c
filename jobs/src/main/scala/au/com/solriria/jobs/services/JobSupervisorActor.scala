package au.com.solriria.jobs.services

import akka.actor.FSM.{Failure, StopEvent}
import akka.actor._
import akka.pattern.pipe
import au.com.solriria.jobs.model.JobExecutionReason.JobExecutionReason
import au.com.solriria.jobs.model.JobExecutionStatus.Errored
import au.com.solriria.jobs.model.{Job, JobExecution, JobExecutionReason, JobExecutionStatus, JobStatus}
import au.com.solriria.jobs.module.JobsModuleConfiguration
import com.typesafe.akka.extension.quartz.QuartzSchedulerExtension

import scala.concurrent.duration._
import scala.util.control.NonFatal

/**
 * Supervises an actor
 *
 * Manages the scheduling of job execution and forwarding of the `Start` message to actually run the job.
 *
 */
object JobSupervisorActor {

  /**
   * Used as the progress timeout when a job has none. The executor supervisor gets a quarter of
   * it.
   */
  val defaultProgressTimeout: FiniteDuration = 10.seconds

  def props(
    jobId: Int, jobsService: JobsService,
    scheduler: QuartzSchedulerExtension,
    configuration: JobsModuleConfiguration
  ): Props = {
    Props(new JobSupervisorActor(jobId, jobsService, scheduler, configuration))
  }

  sealed trait State

  case object Created extends State
  case object Initialising extends State
  case object Scheduling extends State
  case object LocatingWorker extends State
  case object CheckingJobStatus extends State
  case object Cancelling extends State
  case object WaitingToStart extends State
  case object WaitingForQueuedExecution extends State
  case object Working extends State

  sealed trait Data

  case object Uninitialised extends Data
  case class Initialised(job: Job) extends Data
  case class Ready(job: Job, worker: ActorRef) extends Data
  case class Running(job: Job, worker: ActorRef, executor: ActorRef, jobExecution: JobExecution) extends Data

  case class WithExecution(job: Job, worker: ActorRef, jobExecution: JobExecution) extends Data

}

object JobSupervisorProtocol {
  case object Init
  case class Start(jobExecutionReason: JobExecutionReason)

  case class ExecutionQueued(jobExecution: JobExecution)

  case class StartFailed(message: String)
}

private object InternalJobSupervisorMessages {
  case class FoundJobExecution(maybeJobExecution: Option[JobExecution])
  case class UpdatedJob(job: Job)
  case class FoundJob(maybeJob: Option[Job])
  case class ExecutionStarted(jobExecution: JobExecution)

  case class ExecutionTimeout(jobExecutionId: Int)
}

class JobSupervisorActor(
    jobId: Int,
    jobsService: JobsService,
    scheduler: QuartzSchedulerExtension,
    configuration: JobsModuleConfiguration
) extends Actor with ActorLogging with UnboundedStash with LoggingFSM[JobSupervisorActor.State, JobSupervisorActor.Data] {

  import context.dispatcher
  import InternalJobSupervisorMessages._
  import JobSupervisorActor._
  import JobSupervisorProtocol._

  override def logDepth: Int = configuration.logDepth

  startWith(Created, Uninitialised)

  // scalastyle:off public.methods.have.type

  when(Created) {
    case Event(Init, _) =>
      goto(Initialising)
  }

  when(Initialising) {
    case Event(FoundJob(Some(job)), _) =>
      // Scheduling waits for the updated job returned here, not the one just found.
      jobsService.updateJobStatus(jobId, JobStatus.Uninitialised).map(UpdatedJob).pipeTo(self)
      goto(Scheduling) using Initialised(job)
    case Event(FoundJob(None), _) =>
      log.warning(s"Job with id [$jobId] does not exist. Can not start.")
      stop(Failure(new IllegalStateException(s"Job with id [$jobId] does not exist. Can not start supervisor.")))
    case Event(Start(_), _) =>
      // We can't start until we have finished initialising, stash and try later.
      stash()
      stay()
    case Event(akka.actor.Status.Failure(e), _) =>
      stop(Failure(new RuntimeException(s"Failed to find job [$jobId].", e)))
  }

  when(Scheduling) {
    case Event(UpdatedJob(job), _) =>
      log.info(s"Scheduling...")
      try {
        // Any existing Quartz job under this name is removed first; rescheduleJob also replaces
        // the schedule a previous supervisor left, so a re-created schedule starts clean.
        scheduler.cancelJob(job.fullJobName)
        job.schedule match {
          case None =>
            log.info(s"Job [$job] does not have a schedule.")
          case Some(schedule) =>
            // Quartz delivers Start with no sender; see createQueuedExecution.
            val nextRun = scheduler.rescheduleJob(job.fullJobName, self, Start(JobExecutionReason.Scheduled), cronExpression = schedule)
            log.info(s"Job [$job] is scheduled to run on [$nextRun].")
        }
        goto(LocatingWorker) using Initialised(job)
      }
      catch {
        case NonFatal(e) =>
          stop(Failure(new RuntimeException(s"Failed to schedule job [$jobId] with [$job].", e)))
      }

    case Event(akka.actor.Status.Failure(e), _) =>
      stop(Failure(new RuntimeException(s"Failed to update job [$jobId] status.", e)))

    case Event(Start(_), _) =>
      // We can't start until we have finished initialising, stash and try later.
      stash()
      stay()
  }

  when(LocatingWorker) {
    // The jobId is the Identify message id sent in locateWorker, so only replies to that request
    // match.
    case Event(ActorIdentity(`jobId`, None), Initialised(job)) =>
      // Failed to find the actor, we will request to execute it later when execution is requested, and hope it is
      // started up by then.
      log.warning(s"Could not find actor for job [$jobId] with name [${job.actorName}], will try again when execution starts.")
      stay()

    // The start waits in the stash until a worker is found and the job status checked.
    case Event(Start(_), Initialised(job)) =>
      log.warning("Start received before actor located. Locating now.")
      stash()
      locateWorker(job)
      goto(LocatingWorker) using Initialised(job)

    case Event(ActorIdentity(`jobId`, Some(actorRef)), Initialised(job)) =>
      log.info(s"Found actor ref for job [$jobId] with name [${job.actorName}], checking if job is executing.")
      // Watching lets a stopped worker send the supervisor back to LocatingWorker.
      context.watch(actorRef)
      goto(CheckingJobStatus) using Ready(job, actorRef)
    case Event(akka.actor.Status.Failure(e), _) =>
      stop(Failure(new RuntimeException(s"Failed to job [$jobId] status.", e)))
  }

  when(CheckingJobStatus) {
    // Stashed starts are replayed now that a worker is known. The data stays Ready.
    case Event(FoundJobExecution(None), _) =>
      log.info(s"No previous executions for job [$jobId], becoming ready")
      unstashAll()
      goto(WaitingForQueuedExecution)

    // A Running execution found while the supervisor is starting belongs to no live executor, so
    // it is marked errored before new work is accepted.
    case Event(FoundJobExecution(Some(jobExecution)), Ready(job, worker)) if jobExecution.jobExecutionStatus == JobExecutionStatus.Running =>
      log.info(s"Job [$jobId] is recorded as running and have found worker. Will mark timed out.")
      goto(Cancelling) using WithExecution(job, worker, jobExecution)

    case Event(FoundJobExecution(Some(_)), _) =>
      log.info(s"Job [$jobId] has previous execution, but is not running, becoming ready.")
      goto(WaitingForQueuedExecution)
    case Event(akka.actor.Status.Failure(e), _) =>
      stop(Failure(new RuntimeException(s"Failed to fetch active executions for [$jobId]. Stopping.", e)))
    case Event(Start(_), _) =>
      stash()
      stay()
  }

  when(Cancelling) {
    case Event(FoundJobExecution(Some(jobExecution)), WithExecution(job, worker, _)) =>
      log.info(s"Cancelled job execution [$jobExecution]. Waiting for additional work.")
      // Checks again, so each Running execution is cancelled in turn until none is left.
      goto(CheckingJobStatus) using Ready(job, worker)

    case Event(akka.actor.Status.Failure(e), WithExecution(_, _, jobExecution)) =>
      stop(Failure(new RuntimeException(s"Failed to cancel active execution [${ jobExecution.id }]. Stopping.", e)))
  }

  when(WaitingToStart) {
    // Stays here. The piped ExecutionQueued then moves on to pick up the queued execution.
    case Event(Start(reason), _: Ready) =>
      createQueuedExecution(reason)
      stay()
    case Event(ExecutionQueued(_), _: Ready) =>
      goto(WaitingForQueuedExecution)
  }

  when(WaitingForQueuedExecution) {
    case Event(FoundJobExecution(Some(jobExecution)), Ready(job, worker)) =>
      log.info(s"Got awaited queued execution [$jobExecution].")
      try {

        // The execution supervisor gets a quarter of the job's progress timeout.
        val timeout: FiniteDuration = job.timeout.map { t => new FiniteDuration(t, MILLISECONDS) }.getOrElse(defaultProgressTimeout) / 4

        // The name carries the execution id, so each execution gets its own child. A clash or a
        // props failure is caught below and stops this supervisor.
        val executor = context.actorOf(ExecutionSupervisorActor.props(worker, jobExecution, jobsService, configuration, timeout), s"${ job.fullJobName }_executor_${ jobExecution.id }")

        log.info("Going to working.")
        goto(Working) using Running(job, worker, executor, jobExecution)
      }
      catch {
        case NonFatal(e) =>
          stop(Failure(new RuntimeException(s"Failed to create execution supervisor", e)))
      }

    case Event(FoundJobExecution(None), _: Ready) =>
      // Nothing is queued, wait for a start message.
      goto(WaitingToStart)
    case Event(akka.actor.Status.Failure(e), _) =>
      stop(Failure(new RuntimeException(s"Failed to find a queued execution for [$jobId]. Stopping.", e)))

    // An execution queued after the lookup above ran would be missed: it is replayed in
    // WaitingToStart, which looks for it again.
    case Event(ExecutionQueued(_), _) =>
      stash()
      stay()
  }

  when(Working) {

    // The id guard drops completions from executors of earlier executions.
    case Event(ExecutionSupervisorProtocol.ExecutionComplete(jobExecutionId, _, _, _), Running(job, worker, _, jobExecution)) if jobExecution.id == jobExecutionId =>
      goto(WaitingForQueuedExecution) using Ready(job, worker)

    case Event(ExecutionSupervisorProtocol.ExecutionHeartbeat(updatedJobExecution), Running(job, _, _, jobExecution)) if jobExecution.id == updatedJobExecution.id =>
      // Restart the timer
      startTimer(job, jobExecution.id)
      stay()

    // The executor is told to cancel, and this supervisor does not wait for it before taking
    // queued work.
    case Event(ExecutionTimeout(_), Running(job, worker, executor, _)) =>
      executor ! ExecutionSupervisorProtocol.CancelExecution("Timed out waiting for progress message from executor.")
      goto(WaitingForQueuedExecution) using Ready(job, worker)
  }

  whenUnhandled {
    case Event(Start(reason), _) =>
      // Not waiting to start, just create a queued execution.
      log.info("Queuing start message.")
      createQueuedExecution(reason)
      stay()

    case Event(ExecutionQueued(_), _) =>
      // ignore this, we don't care when the execution is queued.
      stay()

    case Event(Terminated(killedWorker), Ready(job, worker)) if killedWorker == worker =>
      log.warning(s"Worker actor [$killedWorker] has stopped, switching to locating.")
      goto(LocatingWorker) using Initialised(job)

    // Held until the execution ends: WaitingForQueuedExecution unstashes it, and with the data
    // Ready again the matching case above sends the supervisor back to locating.
    case Event(Terminated(killedWorker), _: Running) =>
      // When we try to cancel the tasks, we may find that the actor has stopped, in which case we just have to wait
      // until the execution times out waiting for a message.
      log.warning(s"Worker actor [$killedWorker] has stopped, will wait for running execution to time out.")
      stash()
      stay()
  }

  private def cancelTimer(): Unit = {
    if (isTimerActive("progress-timer")) {
      log.debug(s"Cancelling timer.")
      cancelTimer("progress-timer")
    }
  }

  private def startTimer(job: Job, jobExecutionId: Int) = {
    // Setting a timer under an existing name replaces it, so each heartbeat pushes the timeout
    // back by the full job timeout.
    setTimer("progress-timer", ExecutionTimeout(jobExecutionId), job.timeout.map { t => new FiniteDuration(t, MILLISECONDS) }.getOrElse(defaultProgressTimeout))
  }

  private def createQueuedExecution(jobExecutionReason: JobExecutionReason) = {
    // The queued execution is always piped back to this actor; the original sender is also told,
    // unless there is none (e.g. a scheduled start arriving from dead letters).
    if (sender() == context.system.deadLetters) {
      jobsService.queueExecution(jobId, jobExecutionReason).map(ExecutionQueued).pipeTo(self)
    }
    else {
      // pipeTo returns the same future, so the queued execution goes to both the requester and
      // this actor.
      jobsService.queueExecution(jobId, jobExecutionReason).map(ExecutionQueued).pipeTo(sender()).pipeTo(self)
    }

  }

  private def locateWorker(job: Job) = {
    context.actorSelection(job.actorName) ! Identify(jobId)
  }

  onTransition {
    case _ -> Initialising =>
      jobsService.findJob(jobId).map(FoundJob).pipeTo(self)

    case _ -> LocatingWorker =>
      nextStateData match {
        case Initialised(job) =>
          jobsService.updateJobStatus(jobId, JobStatus.WaitingForWorker)
          locateWorker(job)
        case x =>
          stop(Failure(s"Unexpected state [$x] on transition to LocatingWorker."))
      }

    case _ -> CheckingJobStatus =>
      jobsService.findActiveExecution(jobId).map(FoundJobExecution).pipeTo(self)

    case _ -> Cancelling =>
      nextStateData match {
        case WithExecution(_, _, jobExecution) =>
          log.info(s"Cancelling job execution [${ jobExecution.id }]...")
          // The completed execution comes back as FoundJobExecution(Some), which the Cancelling
          // state waits for.
          jobsService.recordExecutionComplete(jobExecution.id, Errored, Some("Cancelled during supervisor start"), None).map(e => FoundJobExecution(Some(e))).pipeTo(self)
        case x =>
          stop(Failure(s"Unexpected state [$x] on transition to Cancelling."))
      }

    case _ -> WaitingForQueuedExecution =>
      log.info(s"Marking [$jobId] as Ready")
      // A timer left from a finished or timed-out execution must not fire against the next one.
      cancelTimer()
      // A worker's Terminated stashed while Working is replayed before the next execution.
      unstashAll()
      jobsService.updateJobStatus(jobId, JobStatus.Ready)
      log.info("Finding queued job execution")
      // Each return to this state takes the next queued execution, so executions run one at a
      // time.
      jobsService.findQueuedExecution(jobId).map(FoundJobExecution).pipeTo(self)

    case _ -> WaitingToStart =>
      log.info("Unstashing messages...")
      unstashAll()

    case _ -> Working =>
      log.info(s"Marking [$jobId] as Running")
      jobsService.updateJobStatus(jobId, JobStatus.Running)
      nextStateData match {
        case Running(job, _, executor, jobExecution) =>
          log.info(s"Signalling executor [$executor].")
          executor ! Start(jobExecution.jobExecutionReason)
          startTimer(job, jobExecution.id)
        case x =>
          stop(Failure(s"Unexpected state [$x] on transition to Working."))
      }

  }

  onTermination {
    // Only failure stops are logged, with the last logDepth events.
    case StopEvent(Failure(_), state, data) =>
      val lastEvents = getLog.mkString("\n\t")
      log.warning(s"Failure in state $state with data $data\n" +
        s"Events leading up to this point:\n\t$lastEvents")
  }

  // scalastyle:on public.methods.have.type

  initialize()

}
