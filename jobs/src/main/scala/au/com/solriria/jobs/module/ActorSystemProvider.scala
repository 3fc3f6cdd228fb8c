package au.com.solriria.jobs.module

import scala.concurrent.Future

import akka.actor.ActorSystem
import javax.inject.Inject
import javax.inject.Provider
import play.api.Logger
import play.api.inject.ApplicationLifecycle
import play.api.inject.Injector

/**
  * Provides a running actor system for an actor system name.
  *
  * @param name The name of the actor system to create.
  */
class ActorSystemProvider(name: String) extends Provider[ActorSystem] {
  /**
   * Filled by field injection after construction; get() relies on it being set before it runs.
   */
  @Inject
  private var injector: Injector = _

  /**
   * Each call starts a separate actor system and registers its own stop hook.
   */
  override def get(): ActorSystem = {
    Logger.info(s"Starting [$name] Akka system.")
    val actorSystem = ActorSystem(name)

    val lifecycle = injector.instanceOf[ApplicationLifecycle]
    lifecycle.addStopHook(() => {
      Logger.info(s"Shutting down [$name] actor system...")
      actorSystem.shutdown()
      Logger.info(s"Shutdown [$name] Akka system.")
      Future.successful(())
    })
    actorSystem
  }
}
