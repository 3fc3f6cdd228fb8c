/*
 * Wires the jobs subsystem into Play dependency injection. It binds a singleton ActorRef qualified
 * as "jobs-manager" and binds JobsExecutionService to its actor-backed implementation. The
 * provider builds that actor from JobsModuleConfiguration, which supplies the actor system and the
 * Quartz scheduler, and registers a stop hook that shuts it down when the application stops.
 */
package au.com.solriria.jobs.module

import javax.inject.{ Inject, Provider }
import akka.actor.{ ActorRef, ActorSystem }
import play.api.{ Configuration, Environment, Logger }
import au.com.solriria.jobs.services.SupervisedJobFactory
import au.com.solriria.jobs.services.JobsManagerActor
import com.typesafe.akka.extension.quartz.QuartzSchedulerExtension
import scala.concurrent.Future
import au.com.solriria.jobs.services.JobsExecutionServiceImpl
import au.com.solriria.jobs.services.JobsExecutionService
import javax.inject.Singleton
import play.api.inject._

/**
 * == Overview ==
 *
 * Jobs manager module.
 *
 */
class JobsManagerModule extends Module {
  override def bindings(environment: Environment, configuration: Configuration) = Seq(
    bind[ActorRef].qualifiedWith("jobs-manager").to(new JobsManagerActorProvider()).in[Singleton],
    bind[JobsExecutionService].to[JobsExecutionServiceImpl])
}

class JobsManagerActorProvider extends Provider[ActorRef] {

  /**
   * Filled in by field injection after construction, because the provider is created with new; get
   * depends on it being set before it runs.
   */
  @Inject private var injector: Injector = _

  override def get(): ActorRef = {
    val configuration = injector.instanceOf[JobsModuleConfiguration]
    Logger.debug(s"Starting jobs manager actor with configuration [${configuration}].")

    val actorSystemKey = BindingKey(classOf[ActorSystem])
    // With no actorSystemName the plain ActorSystem binding is used; Some("x") looks up the
    // ActorSystem qualified with "x".
    val qualifiedActorSystemKey = configuration.actorSystemName.map(actorSystemKey.qualifiedWith(_)).getOrElse(actorSystemKey)
    val system = injector.instanceOf[ActorSystem](qualifiedActorSystemKey)
    // The Quartz extension is always looked up by the configured schedulerName, so a binding with
    // that qualifier must exist.
    val scheduler = injector.instanceOf[QuartzSchedulerExtension](BindingKey(classOf[QuartzSchedulerExtension]).qualifiedWith(configuration.schedulerName))
    val factory = injector.instanceOf[SupervisedJobFactory]
    val manager = system.actorOf(JobsManagerActor.props(scheduler, injector, factory, configuration))

    val lifecycle = injector.instanceOf[ApplicationLifecycle]
    // The hook returns an already completed future, so shutdown does not wait for the manager to
    // actually finish stopping.
    lifecycle.addStopHook { () =>
      system.stop(manager)
      Future.successful(())
    }

    manager
  }

}
