/*
 * Runs a single start request: it forwards Start to the target, arms a one-shot timeout, and turns
 * the first answer into JobExecuted or JobExecutionFailed for the requestor. Each terminal case
 * then stops the actor, so the requestor gets at most one reply from it.
 */
package au.com.solriria.jobs.services

import scala.concurrent.duration.FiniteDuration
import akka.actor._

/**
 * == Overview ==
 * This is responsible for executing a single job and checking for start timeouts.
 * == Usage ==
 * {{{
 *
 * context.actorOf(JobExecutorActor.props(self, ref, 1, 500.milliseconds))
 * }}}
 */
class JobExecutorActor(requestor: ActorRef, target: ActorRef, jobId: Int, timeout: FiniteDuration) extends Actor with ActorLogging {

  import JobsManagerProtocol._
  import JobSupervisorProtocol._
  import JobExecutorActor._

  import context.dispatcher

  /**
   * Holds the pending timeout so postStop can cancel it once an answer arrives first.
   */
  var cancellable: Option[Cancellable] = None

  @throws[Exception](classOf[Exception])
  override def postStop() = {
    cancellable.foreach(_.cancel())
    super.postStop()
  }

  override def receive: Receive = {
    case start: Start =>
      log.info(s"Sending start to [${target}].")
      target ! start
      // The timer starts only after Start is sent, so the target has the full timeout to answer.
      cancellable = Some(context.system.scheduler.scheduleOnce(timeout, self, ExecutionStartTimeOut))
    case ExecutionQueued(jobExecution) =>
      requestor ! JobExecuted(jobExecution)
      context.stop(self)
    case StartFailed(reason) =>
      requestor ! JobExecutionFailed(jobId, reason)
      context.stop(self)
    case ExecutionStartTimeOut =>
      // The timeout fires only if none of the other cases has stopped the actor first.
      requestor ! JobExecutionFailed(jobId, "No response from supervisor.")
      context.stop(self)
    // Covers a failure delivered as Status.Failure, for example from a piped future, and reports
    // its message as the reason.
    case Status.Failure(e) =>
      requestor ! JobExecutionFailed(jobId, s"Failed to start job [${e.getMessage}].")
      context.stop(self)
  }
}

object JobExecutorActor {

  case object ExecutionStartTimeOut

  def props(requestor: ActorRef, target: ActorRef, jobId: Int, timeout: FiniteDuration) =
    Props(new JobExecutorActor(requestor, target, jobId, timeout))
}
