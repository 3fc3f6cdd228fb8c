package au.com.solriria.jobs.module

import akka.actor.ActorRef
import akka.actor.ActorRefFactory
import akka.actor.ActorSystem
import akka.actor.Props
import au.com.solriria.jobs.services.SupervisedJobFactory
import play.api.inject.Binding
import play.api.inject.BindingKey
import play.api.inject.Injector
import play.api.inject.Module
import play.api.Logger
import play.api.Environment
import play.api.Configuration
import com.typesafe.akka.extension.quartz.QuartzSchedulerExtension
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import play.api.inject.ApplicationLifecycle

import scala.concurrent.Future

/**
  * Defines the Jobs module.
  */
class JobsModule
    extends Module {
  override def bindings(environment: Environment,
               configuration: Configuration) = {

    // Configuration is read once, when bindings are built; later changes are not seen by these
    // bindings.
    val jobsModuleConfiguration: JobsModuleConfiguration =
      JobsModuleConfiguration.fromConfig(configuration)
    Logger.debug(s"Initialising jobs system with configuration [$jobsModuleConfiguration].")

    Seq(
      bind[JobsModuleConfiguration].toInstance(jobsModuleConfiguration),
      bind[QuartzSchedulerExtension]
      // Only need one scheduler, bind it as a singleton
      .qualifiedWith(jobsModuleConfiguration.schedulerName).to(new SchedulerProvider(jobsModuleConfiguration.actorSystemName)).in(classOf[Singleton]),
      bind[SupervisedJobFactory].toInstance(new DefaultSupervisedJobFactory())
    )
  }
}

object JobsModule {

  /**
    * The name of the jobs manager actor.
    */
  final val jobsManagerName = "jobs-manager"

}

//#scheduler-provider
/**
  * Provides a Quartz scheduler.
  * This provider creates and configures a Quartz scheduler for the given actor system.
  *
  * @param actorSystemName The name of the actor system to use, if any.
  */
class SchedulerProvider(actorSystemName: Option[String]) extends Provider[QuartzSchedulerExtension] {
  @Inject
  private var injector: Injector = _

  private val key = BindingKey(classOf[ActorSystem])
  /**
   * With no name configured, the unqualified ActorSystem binding is looked up. With a name, an
   * ActorSystem bound under that qualifier must exist or get() fails.
   */
  private val qualifiedKey = actorSystemName.map(key.qualifiedWith(_)).getOrElse(key)

  override def get(): QuartzSchedulerExtension = {
    Logger.debug(s"Creating quartz scheduler extension for [$actorSystemName]...")

    // The injector is only present after field injection, so get() cannot be called from the
    // constructor.
    val system = injector.instanceOf(qualifiedKey)
    val extension = QuartzSchedulerExtension(system)

    val lifecycle = injector.instanceOf[ApplicationLifecycle]
    // Each get() call adds a hook; the Singleton scope on the binding keeps this to one extension
    // and one hook.
    lifecycle.addStopHook { () =>
      Logger.debug(s"Shutting down [$actorSystemName] Quartz extension...")
      extension.shutdown()
      Logger.debug(s"Shutdown [$actorSystemName] Quartz extension.")
      Future.successful(())
    }

    extension
  }
}

//#scheduler-provider

/**
  * Default implementation of the supervised job factory. Just creates the job directly under the given actor ref factory.
  */
class DefaultSupervisedJobFactory
    extends SupervisedJobFactory {
  override def supervise(actorRefFactory: ActorRefFactory,
                props: Props,
                name: String): ActorRef =
    // Akka rejects a name already used by another child of the same factory.
    actorRefFactory.actorOf(props, name)
}

//#config
/**
  * Configuration for the Jobs module.
  *
  * @param actorSystemName The name of the actor system to use. When not set, the unqualified actor system binding
  *   is used.
  * @param schedulerName The name of the Quartz scheduler to create / use.
  * @param logDepth The default number of job logs to retain per job.
  */
case class JobsModuleConfiguration(actorSystemName: Option[String],
                                   schedulerName: String,
                                   logDepth: Int)

//#config

object JobsModuleConfiguration {

  /**
    * The default scheduler name to use.
    */
  final val defaultSchedulerName = "job-scheduler"

  /**
    * Default number of job logs to retain per job.
    */
  final val defaultLogDepth = 1

  /**
    * Create a configuration object from the given Play configuration
    *
    * @param configuration Play configuration.
    * @return A configuration for the jobs module.
    */
  def fromConfig(configuration: Configuration): JobsModuleConfiguration = {
    // Missing keys fall back to defaults; for example, no jobs.defaultLogDepth gives 1. Values
    // that are present are not range-checked, so 0 or a negative depth passes through.
    JobsModuleConfiguration(actorSystemName = configuration.getString("jobs.actorSystemName"),
      schedulerName = configuration.getString("jobs.schedulerName").getOrElse(JobsModuleConfiguration.defaultSchedulerName),
      logDepth = configuration.getInt("jobs.defaultLogDepth").getOrElse(JobsModuleConfiguration.defaultLogDepth))
  }
}
