package au.com.solriria.jobs.services

import akka.actor._
import akka.pattern.pipe
import JobsManagerActor._
import JobsManagerProtocol._
import au.com.solriria.jobs.model.{Job, JobExecution, JobExecutionReason}
import au.com.solriria.jobs.module.JobsModuleConfiguration
import com.typesafe.akka.extension.quartz.QuartzSchedulerExtension
import play.api.inject.Injector
import scala.concurrent.duration.DurationInt
import scala.util.control.NonFatal

/**
  * The jobs manager is responsible for loading the jobs and supervising them.
  */
class JobsManagerActor(
  scheduler: QuartzSchedulerExtension,
  injector: Injector,
  supervisorFactory: SupervisedJobFactory,
  configuration: JobsModuleConfiguration
)
  extends Actor
  with ActorLogging
  with LoggingFSM[State, Data] {

  // Futures and scheduled messages run on the actor's dispatcher.
  import context.dispatcher

  /**
   * Sets how many recent events LoggingFSM keeps for its log.
   */
  override def logDepth: Int = configuration.logDepth

  @throws(classOf[Exception])
  override def preStart(): Unit = {
    // The FSM only reacts to messages, so this first Initialise is what starts loading. Failed
    // attempts then re-send Initialise from the Uninitialised handler or from onTransition.
    self ! Initialise
  }

  /**
    * Starts up a supervisor actor for the job and tells it to initialise.
    *
    * @see JobSupervisorActor
    * @param job The job to start a supervisor for.
    * @param jobsService the jobs service passed to the supervisor.
    * @return An actor ref for the newly created job supervisor.
    */
  def supervise(job: Job, jobsService: JobsService): ActorRef = {
    val props = JobSupervisorActor.props(job.id, jobsService, scheduler, configuration)
    val name = s"${job.fullJobName}_supervisor"
    // Watch the supervisor so that a new one can be created if it terminates.
    val supervisor: ActorRef = this.supervisorFactory.supervise(this.context, props, name)
    context.watch(supervisor)
    supervisor ! JobSupervisorProtocol.Init
    supervisor
  }

  startWith(Uninitialised, Empty)

  when(Uninitialised) {
    case Event(Initialise, _) =>
      log.info(s"Initialising jobs manager...")
      try {
        val jobsService: JobsService = injector.instanceOf[JobsService]
        log.info(s"Found jobs service [$jobsService].")
        goto(Initialising) using Initialised(jobsService, Map.empty)
      } catch {
        case NonFatal(e) =>
          log.warning(s"Failed to initialise jobs manager, will try again [${e.getMessage}]")
          // Retry in a few seconds.
          context.system.scheduler.scheduleOnce(delay = 5.seconds, receiver = self, message = Initialise)
          stay
      }
  }

  when(Initialising) {
    case Event(JobsList(jobs), Initialised(jobsService, _)) =>
      log.info(s"Found [${jobs.length}] to initialise.")
      // Equal jobs collapse in toMap, which keeps the last supervisor. The earlier one stays
      // watched, and its termination takes the not-a-job branch, so it is not restarted.
      val supervisedJobs = jobs.map { job =>
        val supervisor: ActorRef = supervise(job, jobsService)
        job -> supervisor
      }.toMap
      log.info("Switching to available")
      goto(Ready) using Initialised(jobsService, supervisedJobs)
    case Event(Status.Failure(e), _) =>
      log.error(e, "Failed to find jobs using service.")
      goto(Uninitialised) using Empty
  }

  when(Ready) {
    case Event(ExecuteJob(jobId), Initialised(_, supervisedJobs)) =>
      log.info(s"Manually executing job [$jobId].")
      // Only the first job with a matching id is used.
      supervisedJobs.find(_._1.id == jobId) match {
        case Some((_, supervisor)) =>
          // TODO refactor the timeout duration
          val starter: ActorRef = context.actorOf(JobExecutorActor.props(sender(), supervisor, jobId, 10.seconds))
          starter ! JobSupervisorProtocol.Start(JobExecutionReason.Manual)
        case None =>
          sender() ! JobExecutionFailed(jobId, s"Job [$jobId] is not a supervised job.")
      }
      stay
    case Event(Terminated(killedSupervisor), Initialised(jobsService, supervisedJobs)) =>
      log.info(s"Supervisor [$killedSupervisor] terminated. Will restart.")
      supervisedJobs.find(_._2 == killedSupervisor) match {
        case Some((job, _)) =>
          val newSupervisor: ActorRef = supervise(job, jobsService)
          log.info(s"Created new supervisor [$newSupervisor] for job [$job].")
          // Adding the job again replaces its dead supervisor's ref, because Job is the map key.
          goto(Ready) using Initialised(jobsService, supervisedJobs + (job -> newSupervisor))
        case None =>
          log.warning(s"Supervisor [$killedSupervisor] was not watching a job, will not restart.")
          stay
      }
  }

  whenUnhandled {
    case Event(ListJobs, Initialised(jobsService, _)) =>
      // sender() is read before the future completes, so the reply goes to the original requester.
      jobsService.findJobs() map JobsList pipeTo sender()
      stay
    // Before initialisation, callers get an empty list instead of an error.
    case Event(ListJobs, Empty) =>
      sender() ! JobsList(Seq())
      stay
    // Reached in Uninitialised and Initialising; Ready handles ExecuteJob itself.
    case Event(ExecuteJob(jobId), _) =>
      sender() ! JobExecutionFailed(jobId, s"Can not execute job. Manager not initialised.")
      stay
  }

  onTransition {
    case _ -> Uninitialised =>
      // Entering Uninitialised always triggers another initialisation attempt, so a lookup that
      // keeps failing retries without pause.
      self ! Initialise
    case _ -> Initialising =>
      nextStateData match {
        case Initialised(jobsService, _) =>
          // A failed findJobs future arrives here as Status.Failure. That sends the actor back to
          // Uninitialised, whose transition re-sends Initialise at once, with no delay.
          jobsService.findJobs() map JobsList pipeTo self
        case _ =>
          // Initialising is only meaningful with an Initialised jobs service; any other data stops
          // the actor rather than waiting for a JobsList that never comes.
          stop(FSM.Failure(s"Transitioned to Initialising without initialised state."))
      }
  }
  initialize()
}

object JobsManagerActor {

  /**
    * Factory method used to create new instances of this actor.
    *
    * @param scheduler   the quartz scheduler.
    * @param injector    the Play injector.
    * @param supervisorFactory a factory for creating supervisors.
    * @param configuration jobs module configuration.
    * @return the props used to create the actor.
    */
  def props(
    scheduler: QuartzSchedulerExtension,
    injector: Injector,
    supervisorFactory: SupervisedJobFactory,
    configuration: JobsModuleConfiguration
  ): Props =
    Props(new JobsManagerActor(scheduler, injector, supervisorFactory, configuration))

  /**
    * Message sent to indicate we should try to initialise if we haven't already.
    */
  case object Initialise

  /**
    * Enumerates all the states for the actor state machine.
    */
  sealed trait State

  /**
    * The actor is waiting to be initialised before doing anything.
    */
  case object Uninitialised extends State

  /**
    * The actor is in the process of initialising.
    */
  case object Initialising extends State

  /**
    * The actor has been initialised and is ready to process requests.
    */
  case object Ready extends State

  sealed trait Data

  case object Empty extends Data

  /**
    * Data used to indicate the manager is initialised.
    *
    * @param jobsService     the jobs service used to retrieve jobs.
    * @param supervisedJobs  the jobs currently being supervised.
    */
  final case class Initialised(jobsService: JobsService, supervisedJobs: Map[Job, ActorRef]) extends Data

}

/** Companion object containing the protocol (messages) that can be sent to this actor
  * and any response messages.
  */
object JobsManagerProtocol {

  /**
    * Request sent to list all the jobs being managed.
    */
  case object ListJobs

  /**
    * Response from ListJobs request.
    */
  case class JobsList(jobs: Seq[Job])

  /**
    * Request sent to execute a job.
    * @param jobId the ID of the job to execute.
    */
  case class ExecuteJob(jobId: Int)

  /**
    * Indicates that the request to execute a job has been received.
    *
    * @param jobExecution execution information.
    */
  case class JobExecuted(jobExecution: JobExecution)

  /**
    * Response sent when a job could not be executed.
    * @param jobId   the ID of the job that could not be executed.
    * @param message information about the error.
    */
  case class JobExecutionFailed(jobId: Int, message: String)
}

/**
  * Creates a new supervised actor ref.
  */
trait SupervisedJobFactory {

  /**
    * Create a new supervised actor ref based on the specified props and name.
    *
    * @param actorRefFactory the factory that will create the new actor.
    * @param props           the props used to build the actor.
    * @param name            the name to give the new actor.
    * @return a new actor ref.
    */
  def supervise(actorRefFactory: ActorRefFactory, props: Props, name: String): ActorRef

}
