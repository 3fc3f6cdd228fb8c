package au.com.solriria.jobs.services

import java.util.concurrent.LinkedBlockingQueue

import scala.concurrent.{Await, Future}
import scala.concurrent.duration._

import akka.actor.{Actor, ActorRef, ActorSystem, Props}
import akka.pattern.pipe
import play.api.Application
import play.api.inject.bind
import play.api.inject.guice.GuiceApplicationBuilder

import au.com.solriria.jobs.model.{Job, JobExecution}

/**
 * A Play application with both jobs modules (test resources' application.conf), `JobsService` bound to
 * `InMemoryJobsService` unless `build` says otherwise, and a worker of the test's own at `/user/worker`.
 *
 * @param work What the worker does with each `Execute`: given the execution and its supervisor. A future
 *   that it returns, such as that of `executionComplete`, is piped back to the worker.
 */
class JobsApplication(
    work: (JobExecution, ActorRef) => Any,
    build: GuiceApplicationBuilder => GuiceApplicationBuilder = _.overrides(bind[JobsService].to[InMemoryJobsService])) {

  val app: Application = build(new GuiceApplicationBuilder()).build()

  lazy val store: InMemoryJobsService = app.injector.instanceOf[InMemoryJobsService]

  /** Every message the worker received, in order. */
  val received = new LinkedBlockingQueue[AnyRef]()

  def startWorker(system: ActorSystem = app.actorSystem): ActorRef =
    system.actorOf(Props(new TestWorker(work, received)), "worker")

  def createJob(name: String, schedule: Option[String] = None, timeout: Long = 2000): Job =
    await(store.createJob(name, "test", schedule, "/user/worker", Some(timeout)))

  /** Injecting it starts the jobs manager, which loads the jobs stored by then. */
  lazy val executionService: JobsExecutionService = app.injector.instanceOf[JobsExecutionService]

  /** Executes the job, retrying while the manager is not yet initialised. */
  def execute(jobId: Int, tries: Int = 50): JobExecution =
    try await(executionService.executeJob(jobId))
    catch {
      case e: RuntimeException if tries > 1 && e.getMessage.contains("Manager not initialised") =>
        Thread.sleep(100)
        execute(jobId, tries - 1)
    }

  def executions(jobId: Int): Seq[JobExecution] = await(store.findLatestExecutions(jobId)).sortBy(_.id)

  def job(jobId: Int): Job = await(store.findJob(jobId)).get

  def await[T](future: Future[T]): T = Await.result(future, 10.seconds)

  def stop(): Unit = await(app.stop())
}

object JobsApplication {

  /** Runs the test with a new application, and stops the application afterwards. */
  def withJobs[T](work: (JobExecution, ActorRef) => Any = (_, _) => ())(test: JobsApplication => T): T =
    withApplication(new JobsApplication(work))(test)

  def withApplication[T](jobs: JobsApplication)(test: JobsApplication => T): T =
    try test(jobs) finally jobs.stop()
}

/**
 * Puts every message it receives on `received`, and hands each `Execute` to `work`.
 */
class TestWorker(work: (JobExecution, ActorRef) => Any, received: LinkedBlockingQueue[AnyRef]) extends Actor {

  import context.dispatcher

  override def receive: Receive = {
    case message: AnyRef =>
      received.put(message)
      message match {
        case ExecutionSupervisorProtocol.Execute(jobExecution) => work(jobExecution, sender()) match {
          case result: Future[_] => result pipeTo self
          case _ =>
        }
        case _ =>
      }
  }
}
