package au.com.solriria.jobs.services

import akka.actor.FSM
import akka.actor._
import akka.pattern.{ask, pipe}
import akka.util.Timeout
import au.com.solriria.jobs.model.{JobExecution, JobExecutionStatus}
import au.com.solriria.jobs.model.JobExecutionStatus.JobExecutionStatus
import au.com.solriria.jobs.module.JobsModuleConfiguration
import play.api.Logger
import play.api.libs.json.JsValue

import scala.concurrent.Future
import scala.concurrent.duration.FiniteDuration

object ExecutionSupervisorActor {

  /**
   * Creates a single-use supervisor for one execution. It stops itself once completion is recorded
   * or an id mismatches.
   */
  def props(
      worker: ActorRef,
      jobExecution: JobExecution,
      jobService: JobsService,
      configuration: JobsModuleConfiguration,
      timeout: FiniteDuration
  ): Props = Props(new ExecutionSupervisorActor(worker, jobExecution, jobService, configuration, timeout))

  // Possible states of the actor
  sealed trait State

  case object Ready extends State

  case object Starting extends State

  case object Working extends State

  case object UpdatingProgress extends State

  case object Complete extends State

  // Custom data for the actor
  sealed trait Data

  /**
   * maybeCompletor is the actor to reply to with the recorded execution once completion is stored.
   * It is None when the outcome did not come from the worker's ExecutionComplete.
   */
  case class CompletedExecutionData(jobExecution: JobExecution, maybeCompletor: Option[ActorRef]) extends Data

  /**
   * jobExecution is the live in-memory state. lastUpdatedData is the state as last returned by the
   * store; equality between them means nothing needs flushing.
   */
  case class ExecutionData(jobExecution: JobExecution, lastUpdatedData: JobExecution) extends Data

  // Internal messages
  case class ExecutionUpdated(jobExecution: JobExecution)

  /**
   * Sent to self by the repeating "flush" timer every timeout while Working.
   */
  case object Flush

}

// Receives and sends messages
object ExecutionSupervisorProtocol {

  // Incoming
  case class Execute(jobExecution: JobExecution)

  /**
   * Each unit-of-work and ping message carries the execution id. A mismatch with the supervised
   * execution stops the supervisor with a failure.
   */
  case class UnitOfWorkStarted(jobExecutionId: Int)

  case class UnitOfWorkFailed(jobExecutionId: Int)

  case class UnitOfWorkComplete(jobExecutionId: Int)

  case class Ping(jobExecutionId: Int)

  case class CancelExecution(message: String)

  // Outgoing
  case class ExecutionHeartbeat(jobExecution: JobExecution)

  /**
   * The worker sends this by ask and waits for a JobExecution reply. The supervisor also sends it
   * to its parent once completion is recorded.
   */
  case class ExecutionComplete(
      jobExecutionId: Int,
      outcome: JobExecutionStatus,
      message: Option[String],
      data: Option[JsValue]
  )

  case class ExecutionFailed(jobExecutionId: Int, message: String)

}

/** An actor that supervises the execution of a job.
  *
  * Each time a job is started an actor of this type should be created to supervise the execution.
  * It is responsible for delegating to a worker Actor and updating the database with progress made by the worker.
  *
  * This actor implements the following state machine:
  *
  * {{{
  *               +-----------+
  *               | Ready     |
  *               +-----+-----+
  *                     |
  *                     | Start
  *                     |
  *               +-----v-----+
  *               | Starting  |
  *               +-----+-----+
  *                     |
  *                     | ExecutionUpdated
  *                     |
  *               +-----v-----+
  *               | Working   <-------+
  *               +-----+-----+       |
  *                     |             |
  *                     |             |
  * +----------------+  |             |
  * |Updating Status <--+             |
  * |Complete        |                |
  * +-----+----------+                |
  *       |                           |
  *       |                           |
  *       +---------------------------+
  *       |
  *       |
  * +-----v-----+
  * |Complete   |
  * +-----------+
  * }}}
  *
  * @param worker THe worker this actor should delegate execution to.
  * @param initialExecutionState The state of the execution at creation time.
  * @param jobService Service for interacting with the underlying store.
  * @param configuration Configuration for the Jobs module.
  * @param timeout The frequency that the database should be updated on progress.
  */
class ExecutionSupervisorActor
(
    worker: ActorRef,
    initialExecutionState: JobExecution,
    jobService: JobsService,
    configuration: JobsModuleConfiguration,
    timeout: FiniteDuration
) extends Actor
    with ActorLogging
    with LoggingFSM[ExecutionSupervisorActor.State, ExecutionSupervisorActor.Data]
    with Stash {

  import ExecutionSupervisorActor._
  import ExecutionSupervisorProtocol._
  import context.dispatcher

  /**
   * This is how many recent events LoggingFSM keeps for the dump in onTermination.
   */
  override def logDepth: Int = configuration.logDepth

  log.debug(s"Starting execution supervisor for [$initialExecutionState] with timeout [$timeout].")
  // Both copies start equal, so a Flush makes no store write until a counter changes.
  startWith(Ready, ExecutionData(initialExecutionState, initialExecutionState))

  when(Ready) {
    // Tell the job to start executing and transition to the Starting state
    case Event(JobSupervisorProtocol.Start(_), _) =>
      log.debug("Got start, going to starting.")
      goto(Starting)
  }

  when(Starting) {
    // Job updated successfully, start the worker
    case Event(ExecutionUpdated(jobExecution), _) =>
      log.info("Got update, going to Working.")
      goto(Working).using(ExecutionData(jobExecution, jobExecution))
    // We could not update the database to show the job had started, fail the execution
    case Event(Status.Failure(e), _) =>
      log.error(e, "Failed to record that the execution started, will fail.")

      goto(Complete).using(
        CompletedExecutionData(
          initialExecutionState.copy(
            jobExecutionStatus = JobExecutionStatus.Errored,
            message = Some(s"Failed to record job start [${e.getMessage}")
          ),
          None
        )
      )
  }

  when(Working) {
    // We have reached the flush timeout. Update the database with the current progress if different from last update.
    case Event(Flush, ExecutionData(jobExecution, lastUpdatedData)) =>
      // Nothing changed since the last write, so no store call is made. The repeating timer needs
      // no re-arming.
      if (jobExecution == lastUpdatedData) {
        goto(Working)
      } else {
        log.debug(s"Flushing state after timeout [$timeout] was reached because current [${jobExecution}] and stored [${lastUpdatedData}] is different.")
        goto(UpdatingProgress)
      }
    // The job completed with the worker, go to completing
    case Event(
        ExecutionComplete(jobExecutionId, outcome, message, data),
        executionData @ ExecutionData(jobExecution, _)
        ) if jobExecution.id == jobExecutionId =>
      log.debug("Got complete message from worker.")
      // sender() is the asker in ExecutionUpdateServiceImpl.executionComplete. It is kept so the
      // recorded execution can be sent back as the ask reply.
      goto(completeStateForExecution(executionData)).using(
        CompletedExecutionData(
          jobExecution.copy(
            jobExecutionStatus = outcome,
            message = message,
            data = data
          ),
          Some(sender())
        )
      )
    // The job completed with the worker but the job ids did not match. This should basically never happen unless someone
    // manually alters the database.
    case Event(ExecutionComplete(jobExecutionId, outcome, message, data), ExecutionData(jobExecution, _)) =>
      // Stopping with FSM.Failure triggers onTermination, which dumps the recent event log.
      stop(FSM.Failure(s"Received mismatching job execution ids, expecting [${jobExecution.id}], received [$jobExecutionId]."))
    // The worker failed to execution
    case Event(ExecutionFailed(jobExecutionId, message), executionData @ ExecutionData(jobExecution, _))
        if jobExecution.id == jobExecutionId =>
      // No completor is kept, so nobody receives the recorded execution directly; the parent still
      // gets ExecutionComplete.
      goto(completeStateForExecution(executionData)).using(
        CompletedExecutionData(
          jobExecution.copy(
            jobExecutionStatus = JobExecutionStatus.Failed,
            message = Some(message)
          ),
          None
        )
      )
    // The worker id did not match the job execution id. This should basically never happen unless someone
    // manually alters the database.
    case Event(ExecutionFailed(jobExecutionId, message), ExecutionData(jobExecution, _)) =>
      stop(FSM.Failure(s"Received mismatching job execution ids, expecting [${jobExecution.id}], received [$jobExecutionId]."))
    // Tell the worker to cancel
    case Event(CancelExecution(reason), executionData @ ExecutionData(jobExecution, _)) =>
      // No completor is stored, so the outcome reaches only the parent.
      worker ! CancelExecution(reason)

      goto(completeStateForExecution(executionData)).using(
        CompletedExecutionData(jobExecution.copy(jobExecutionStatus = JobExecutionStatus.Errored, message = Some(reason)), None)
      )
  }

  when(UpdatingProgress) {
    case Event(ExecutionUpdated(updatedExecution), ExecutionData(jobExecution, lastUpdatedData)) =>
      log.debug(s"Got updated execution [$updatedExecution].")
      // Only the stored copy is replaced. The in-memory execution keeps counting, and the next
      // Flush compares it against what the store returned.
      goto(Working).using(ExecutionData(jobExecution, updatedExecution))
    case Event(Status.Failure(e), ExecutionData(jobExecution, lastUpdatedData)) =>
      log.error(e, s"Failed to update the progress of the execution, will continue executing with state [$jobExecution].")
      // The old stored copy is kept, so the in-memory data still differs and the next Flush
      // retries the write.
      goto(Working).using(ExecutionData(jobExecution, lastUpdatedData))

    // We got an update message when we were flushing on completion, go on to complete
    case Event(ExecutionUpdated(updatedExecution), CompletedExecutionData(jobExecution, maybeCompletor)) =>
      log.debug(s"Got updated execution [$updatedExecution] during completion flush.")
      goto(Complete).using(CompletedExecutionData(jobExecution, maybeCompletor))
    // We failed to update the execution during completion. Complete anyway.
    case Event(Status.Failure(e), CompletedExecutionData(jobExecution, maybeCompletor)) =>
      log.error(e, s"Failed to update the progress of the execution, will continue to complete with state [$jobExecution].")
      // The data is still CompletedExecutionData, so Complete records the final status even though
      // the progress write failed.
      goto(Complete)

    // Stash any complete, cancel or failed message we receive while updating progress.
    case Event(ExecutionComplete(_, _, _, _), _) =>
      stash()
      stay()
    case Event(CancelExecution(_), _) =>
      stash()
      stay()
    case Event(ExecutionFailed(_, _), _) =>
      stash()
      stay()

  }

  when(Complete) {
    case Event(ExecutionUpdated(jobExecution), _) =>
      // This ExecutionUpdated is the reply from recordExecutionComplete. The parent is told only
      // after that write finishes or fails, and the actor then stops.
      context.parent ! ExecutionComplete(jobExecution.id, jobExecution.jobExecutionStatus, jobExecution.message, jobExecution.data)
      log.debug("Stopping execution supervisor.")
      stop()
    case Event(Status.Failure(e), CompletedExecutionData(jobExecution, maybeCompletor)) =>
      log.error(e, s"Failed to mark the execution complete, will message parent and stop anyway.")
      context.parent ! ExecutionComplete(jobExecution.id, jobExecution.jobExecutionStatus, jobExecution.message, jobExecution.data)
      stop()
    // We saved the state as complete but got another message. Ignore it.
    case event =>
      log.warning(s"Ignoring unhandled message [$event] while stopping.")
      stay()

  }

  // Regardless of what state we are in we should handle updating the execution status. We should only restart the
  // flush timer on moving into the working state so it is not handled here.
  whenUnhandled {
    // Stash all cancellations until we have properly started working
    case Event(CancelExecution(_), _) =>
      stash()
      stay()
    // If a unit of work has started increment the started count and continue in the current state
    case Event(UnitOfWorkStarted(jobExecutionId), ExecutionData(jobExecution, lastUpdatedData))
        if jobExecution.id == jobExecutionId =>
      // Counters change only in memory here. The store sees them on the next Flush or on the
      // completion flush.
      val updatedExecution = jobExecution.copy(unitsOfWork = jobExecution.unitsOfWork + 1)
      context.parent ! ExecutionHeartbeat(updatedExecution)
      stay().using(ExecutionData(updatedExecution, lastUpdatedData))
    // The job execution id on a message from the workers did not match the current execution
    case Event(UnitOfWorkStarted(jobExecutionId), ExecutionData(jobExecution, lastUpdatedData)) =>
      stop(FSM.Failure(s"Received mismatching job execution ids, expecting [${jobExecution.id}], received [$jobExecutionId]."))
    // If a unit of work has failed increment the failed count and continue in the current state
    case Event(UnitOfWorkFailed(jobExecutionId), ExecutionData(jobExecution, lastUpdatedData))
        if jobExecution.id == jobExecutionId =>
      val updatedExecution = jobExecution.copy(failedUnitsOfWork = jobExecution.failedUnitsOfWork + 1)
      context.parent ! ExecutionHeartbeat(updatedExecution)
      stay().using(ExecutionData(updatedExecution, lastUpdatedData))
    // The job execution id on a message from the workers did not match the current execution
    case Event(UnitOfWorkFailed(jobExecutionId), ExecutionData(jobExecution, lastUpdatedData)) =>
      stop(FSM.Failure(s"Received mismatching job execution ids, expecting [${jobExecution.id}], received [$jobExecutionId]."))
    // If a unit of work has completed increment the completed count and continue in the current state
    case Event(UnitOfWorkComplete(jobExecutionId), ExecutionData(jobExecution, lastUpdatedData))
        if jobExecution.id == jobExecutionId =>
      val updatedExecution = jobExecution.copy(completedUnitsOfWork = jobExecution.completedUnitsOfWork + 1)
      context.parent ! ExecutionHeartbeat(updatedExecution)
      stay().using(ExecutionData(updatedExecution, lastUpdatedData))
    // The job execution id on a message from the workers did not match the current execution
    case Event(UnitOfWorkComplete(jobExecutionId), ExecutionData(jobExecution, lastUpdatedData)) =>
      stop(FSM.Failure(s"Received mismatching job execution ids, expecting [${jobExecution.id}], received [$jobExecutionId]."))
    // A ping changes no counters, so it never causes a flush.
    case Event(Ping(jobExecutionId), ExecutionData(jobExecution, _)) if jobExecution.id == jobExecutionId =>
      context.parent ! ExecutionHeartbeat(jobExecution)
      stay()
    case Event(Ping(jobExecutionId), ExecutionData(jobExecution, _)) =>
      stop(FSM.Failure(s"Received mismatching job execution ids, expecting [${jobExecution.id}], received [$jobExecutionId]."))
  }

  onTransition {
    // We are starting, update the execution to show that it has started
    case Ready -> Starting =>
      log.debug(s"Recording that execution of [${initialExecutionState.id}] has started.")

      // The result comes back to self as ExecutionUpdated, or as Status.Failure if the future
      // fails. Starting handles both.
      jobService.recordExecutionStarted(initialExecutionState.id).map(ExecutionUpdated) pipeTo self

    // Starting goes to working once we have attempted to update the execution status.
    // Tell the worker to start
    case Starting -> Working =>
      nextStateData match {
        case ExecutionData(jobExecution, lastUpdatedData) =>
          log.info(s"Signalling worker for execution [$jobExecution].")
          // Tell the worker to start
          worker ! Execute(jobExecution)
          // A cancel stashed before the worker started is now passed on
          unstashAll()
          // Start sending regular flush messages
          setTimer("flush", Flush, timeout, repeat = true)
        case _ =>
          // This should not be able to happen because we set the data when starting the supervisor.
          log.error(s"Attempted to start worker with no execution data. This means that the worker will not have " +
            s"been started and no progress messages will be received.")
      }

    // Update to update the progress of the job
    case Working -> UpdatingProgress =>
      // Avoid receiving another flush message while updating progress
      cancelTimer("flush")
      nextStateData match {
          // Update the database with the execution progress
        case ExecutionData(jobExecution, lastUpdatedData) =>
          log.debug(s"Updating progress [$jobExecution].")
          jobService.updateExecutionProgress(
            jobExecutionId = jobExecution.id,
            expectedUnitsOfWork = jobExecution.unitsOfWork,
            completeUnitsOfWork = jobExecution.completedUnitsOfWork,
            failedUnitsOfWork = jobExecution.failedUnitsOfWork,
            message = ""
          ).map(ExecutionUpdated) pipeTo self

        case CompletedExecutionData(jobExecution, maybeCompletor) =>
          log.debug(s"Flushing progress [$jobExecution] on completion.")
          jobService.updateExecutionProgress(
            jobExecutionId = jobExecution.id,
            expectedUnitsOfWork = jobExecution.unitsOfWork,
            completeUnitsOfWork = jobExecution.completedUnitsOfWork,
            failedUnitsOfWork = jobExecution.failedUnitsOfWork,
            message = ""
          ).map(ExecutionUpdated) pipeTo self

          // Send the final heartbeat
          context.parent ! ExecutionHeartbeat(jobExecution)

        case _ =>
          // This should not be able to happen because we have to have had data to be working in the first place.
          log.error(s"Updating progress with no execution data. This is an invalid transition and will cause " +
            s"the status of the execution to be lost.")
      }

    // Once we have finished updating the progress go back to working
    case UpdatingProgress -> Working =>
      // Unstash any stashed messages
      unstashAll()
      // Re-arms the timer cancelled on entering UpdatingProgress.
      setTimer("flush", Flush, timeout, repeat = true)

    // On completion record the final state of the execution
    case _ -> Complete =>
      // Unstash any stashed messages
      unstashAll()
      // Messages unstashed just above reach Complete and fall into its catch-all, so a late cancel
      // or completion is logged and ignored.
      nextStateData match {
        case CompletedExecutionData(jobExecution, maybeCompletor) =>
          log.debug(s"Completing with [$jobExecution]...")
          val f = jobService.recordExecutionComplete(jobExecution.id,
            jobExecution.jobExecutionStatus,
            jobExecution.message,
            jobExecution.data)

          (maybeCompletor.map(recipient => f pipeTo recipient).getOrElse(f)).map(ExecutionUpdated) pipeTo self
        case _ =>
          // This should not be able to happen because we have to have had data to be working in the first place.
          log.error(s"Completed with no execution data. This is an invalid transition and will cause the status " +
            s"of the execution to be lost.")
      }

  }

  onTermination {
    case StopEvent(FSM.Failure(cause), state, data) =>
      // Holds at most logDepth events, oldest first.
      val lastEvents = getLog.mkString("\n\t")
      log.warning(s"Failure in state $state with data $data\n" +
        s"Events leading up to this point:\n\t$lastEvents")
  }

  /**
    * Determine the next complete state based on the progress of the execution so far. If we have updated execution
    * data since the last update write then we should update the execution data before completing. If not then we can
    * transition directly to complete.
    *
    * @param executionData The current execution data and the execution data as of the last write to the data store.
    * @return A state to transition to.
    */
  private def completeStateForExecution(executionData: ExecutionData): ExecutionSupervisorActor.State = {
    // JobExecution is compared by value, so any counter bumped since the last store write, for
    // example unitsOfWork 5 in memory against 4 stored, routes completion through UpdatingProgress
    // to flush first.
    if (executionData.jobExecution == executionData.lastUpdatedData) {
      Complete
    } else {
      UpdatingProgress
    }
  }

}

/**
 * The implicit timeout bounds the ask in executionComplete. If the supervisor does not reply in
 * time, the returned future fails.
 */
class ExecutionUpdateServiceImpl(executionId: Int, supervisor: ActorRef)(implicit val timeout: Timeout)
    extends JobExecutionUpdateService {

  import ExecutionSupervisorProtocol._

  override def working(): Unit = {
    // Fire-and-forget; the supervisor answers its parent with a heartbeat, not this caller.
    supervisor ! Ping(executionId)
  }

  override def unitOfWorkStarted(): Unit = {
    supervisor ! UnitOfWorkStarted(executionId)
  }

  override def unitOfWorkFailed(): Unit = {
    supervisor ! UnitOfWorkFailed(executionId)
  }

  override def unitOfWorkComplete(): Unit = {
    supervisor ! UnitOfWorkComplete(executionId)
  }

  /**
   * The reply is the JobExecution piped back after recordExecutionComplete; mapTo fails the future
   * if anything else arrives.
   */
  override def executionComplete(outcome: JobExecutionStatus, message: Option[String], data: Option[JsValue]): Future[JobExecution] = {
    Logger.info(s"Sending complete outcome [$outcome] to supervisor [$supervisor].")
    (supervisor ? ExecutionComplete(executionId, outcome, message, data)).mapTo[JobExecution]
  }

}

trait JobExecutionUpdateService {
  /** Tell the supervisor that work commenced. */
  def working(): Unit

  /** Tell the supervisor that a unit of work has started. */
  def unitOfWorkStarted(): Unit

  /** Tell the supervisor that a unit of work has failed. */
  def unitOfWorkFailed(): Unit

  /** Tell the supervisor that a unit of work has completed successfully. */
  def unitOfWorkComplete(): Unit

  /** Tell the supervisor that execution is complete. */
  def executionComplete(outcome: JobExecutionStatus, message: Option[String], data: Option[JsValue]): Future[JobExecution]
}
