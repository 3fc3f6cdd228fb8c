package au.com.solriria.jobs.example

import scala.concurrent.{Await, Future}
import scala.concurrent.duration._

import akka.actor.{Actor, Props}
import akka.util.Timeout
import play.api.inject.bind
import play.api.inject.guice.GuiceApplicationBuilder

import au.com.solriria.jobs.model.JobExecutionStatus
import au.com.solriria.jobs.services._

/**
 * Runs the jobs module in a Play application: one job executed on demand and one on a Quartz cron
 * schedule, both done by the same worker. Prints what the store recorded, then stops.
 */
object ExampleApplication {

  def main(args: Array[String]): Unit = {
    val app = new GuiceApplicationBuilder()
      .overrides(bind[JobsService].to[InMemoryJobsService])
      .build()
    try run(app) finally Await.result(app.stop(), 30.seconds)
  }

  private def run(app: play.api.Application): Unit = {
    val system = app.actorSystem
    import system.dispatcher
    def await[T](future: Future[T]): T = Await.result(future, 30.seconds)

    val worker = system.actorOf(Props[ExampleWorker], "worker")
    val jobsService = app.injector.instanceOf[InMemoryJobsService]
    val manual = await(jobsService.createJob("manual", "example", None, worker.path.toStringWithoutAddress, Some(5000L)))
    val scheduled = await(jobsService.createJob("scheduled", "example", Some("*/2 * * ? * *"), worker.path.toStringWithoutAddress, Some(5000L)))

    // Injecting the execution service starts the manager, which loads the jobs created above.
    val executionService = app.injector.instanceOf[JobsExecutionService]
    def execute(attempts: Int): Future[_] = executionService.executeJob(manual.id).recoverWith {
      case e if attempts > 1 && e.getMessage.contains("Manager not initialised") =>
        akka.pattern.after(200.millis, system.scheduler)(execute(attempts - 1))
    }
    println(s"Executing job [${manual.fullJobName}]: ${await(execute(50))}")

    Thread.sleep(7000)
    for (job <- Seq(manual, scheduled)) {
      val stored = await(jobsService.findJob(job.id)).get
      println(s"Job [${stored.fullJobName}] ${stored.jobStatus}: ${stored.jobExecutionSummary}")
      for (execution <- await(jobsService.findLatestExecutions(job.id)).sortBy(_.id)) {
        println(s"  execution ${execution.id}: ${execution.jobExecutionStatus} (${execution.jobExecutionReason}), " +
          s"units of work ${execution.unitsOfWork} started, ${execution.completedUnitsOfWork} complete, " +
          s"${execution.failedUnitsOfWork} failed, message ${execution.message.getOrElse("")}")
      }
    }
  }
}

/**
 * A worker that reports three units of work, two complete and one failed, and then completes.
 */
class ExampleWorker extends Actor {

  override def receive: Receive = {
    case ExecutionSupervisorProtocol.Execute(jobExecution) =>
      val updates = new ExecutionUpdateServiceImpl(jobExecution.id, sender())(Timeout(5.seconds))
      for (outcome <- Seq(true, true, false)) {
        updates.unitOfWorkStarted()
        if (outcome) updates.unitOfWorkComplete() else updates.unitOfWorkFailed()
      }
      updates.executionComplete(JobExecutionStatus.Complete, Some(s"Execution ${jobExecution.id} done."), None)
  }
}
