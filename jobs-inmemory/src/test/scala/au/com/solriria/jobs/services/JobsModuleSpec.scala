/*
 * Runs the jobs modules inside Play applications built by JobsApplication, with a test worker at
 * /user/worker and the in-memory store. It checks the bindings, executing jobs on demand and on a
 * Quartz schedule, and supervisor restarts after stops or failed store lookups. It also covers
 * timeouts, cancels and executions left running. The supervisors work asynchronously, so most
 * checks poll the store with `eventually`: 50 tries at 100 ms, roughly five seconds.
 */
package au.com.solriria.jobs.services

import java.util.concurrent.TimeUnit.SECONDS
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Singleton

import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration._

import akka.actor.{ActorRef, ActorSystem, PoisonPill, Status}
import akka.pattern.ask
import akka.util.Timeout
import com.typesafe.akka.extension.quartz.QuartzSchedulerExtension
import org.junit.runner.RunWith
import org.specs2.mutable.Specification
import org.specs2.runner.JUnitRunner
import play.api.Configuration
import play.api.inject.{bind, BindingKey}
import play.api.libs.json.Json

import au.com.solriria.jobs.model.{JobExecution, JobExecutionReason, JobExecutionStatus, JobStatus}
import au.com.solriria.jobs.model.JobExecutionMatcher.beAJobExecutionWith
import au.com.solriria.jobs.model.JobMatcher.beAJobWith
import au.com.solriria.jobs.module.{ActorSystemProvider, JobsModuleConfiguration}
import au.com.solriria.jobs.services.ExecutionSupervisorProtocol._
import au.com.solriria.jobs.services.JobsApplication._
import au.com.solriria.jobs.services.JobsManagerProtocol._

@RunWith(classOf[JUnitRunner])
class JobsModuleSpec extends Specification {
  // Examples run one at a time.
  sequential

  /**
   * This timeout is used by the asks to the manager and is picked up implicitly by each
   * ExecutionUpdateServiceImpl built below.
   */
  implicit val timeout: Timeout = 1.second

  /**
   * Key of the manager actor, bound under the qualifier "jobs-manager".
   */
  val managerKey = BindingKey(classOf[ActorRef]).qualifiedWith("jobs-manager")

  /** Reports two units of work started, one complete and one failed, then completes. */
  def completingWork(jobExecution: JobExecution, supervisor: ActorRef): Future[JobExecution] = {
    val updates = new ExecutionUpdateServiceImpl(jobExecution.id, supervisor)
    updates.unitOfWorkStarted()
    updates.unitOfWorkComplete()
    updates.unitOfWorkStarted()
    updates.unitOfWorkFailed()
    // The data holds the execution's own id so a test can tell that it reached the store.
    // TestWorker pipes the returned future back to the worker.
    updates.executionComplete(JobExecutionStatus.Complete, Some("done"), Some(Json.obj("id" -> jobExecution.id)))
  }

  /**
   * The counts follow from completingWork: two units started, one complete, one failed.
   */
  def beCompleted(reason: JobExecutionReason.JobExecutionReason) = beAJobExecutionWith(
    jobExecutionStatus = be_==(JobExecutionStatus.Complete), jobExecutionReason = be_==(reason),
    unitsOfWork = be_==(2), completedUnitsOfWork = be_==(1), failedUnitsOfWork = be_==(1), message = beSome("done"))

  /** Runs the test with an application whose store is `store`, under both of its bindings. */
  def withStore[T](store: InMemoryJobsService)(test: JobsApplication => T): T = withApplication(new JobsApplication(completingWork,
    _.overrides(bind[JobsService].toInstance(store), bind[InMemoryJobsService].toInstance(store))))(test)

  /**
   * A failed store call, used to make exactly one lookup fail.
   */
  def unavailable = Future.failed(new RuntimeException("store unavailable"))

  "The jobs modules in a Play application" should {

    "bind the configuration, the scheduler, the jobs-manager actor and the execution service" in {
      // With no settings, there is no actor system name, the scheduler is named "job-scheduler"
      // and the log depth is 1.
      JobsModuleConfiguration.fromConfig(Configuration.empty) must_== JobsModuleConfiguration(None, "job-scheduler", 1)
      val settings = new JobsApplication((_, _) => (),
        _.configure("jobs.schedulerName" -> "test-scheduler", "jobs.defaultLogDepth" -> 5))
      withApplication(settings) { jobs =>
        jobs.app.injector.instanceOf[JobsModuleConfiguration] must_== JobsModuleConfiguration(None, "test-scheduler", 5)
        // The Quartz extension is bound under the configured scheduler name.
        jobs.app.injector.instanceOf(BindingKey(classOf[QuartzSchedulerExtension]).qualifiedWith("test-scheduler")) must not(beNull)
        val service = jobs.app.injector.instanceOf[JobsExecutionService]
        service must beAnInstanceOf[JobsExecutionServiceImpl]
        // The execution service talks to the same actor that is bound under managerKey.
        service.asInstanceOf[JobsExecutionServiceImpl].jobsManager must_== jobs.app.injector.instanceOf(managerKey)
      }
    }

    "execute a job on demand and record its progress and outcome" in {
      withJobs(completingWork) { jobs =>
        jobs.startWorker()
        val job = jobs.createJob("manual")
        // The call returns the execution as queued, before its supervisor starts it.
        jobs.execute(job.id) must beAJobExecutionWith(jobId = be_==(job.id),
          jobExecutionStatus = be_==(JobExecutionStatus.Queued), jobExecutionReason = be_==(JobExecutionReason.Manual))
        eventually(50, 100.millis)(jobs.executions(job.id) must contain(exactly(beCompleted(JobExecutionReason.Manual))))
        val execution = jobs.executions(job.id).head
        execution.data must beSome(Json.obj("id" -> execution.id))
        // The worker first gets Execute, carrying the execution already marked Running.
        jobs.received.poll(1, SECONDS) must beLike { case Execute(started) =>
          started must beAJobExecutionWith(id = be_==(execution.id), jobExecutionStatus = be_==(JobExecutionStatus.Running)) }
        // The second message is the completed execution piped back from completingWork, and it
        // equals the stored one.
        jobs.received.poll(1, SECONDS) must_== execution
        eventually(50, 100.millis)(jobs.job(job.id) must beAJobWith(jobStatus = be_==(JobStatus.Ready)))
        // An id with no job behind it is refused by the manager.
        jobs.await(jobs.executionService.executeJob(job.id + 100)) must throwA[RuntimeException]("not a supervised job")
      }
    }

    "before the manager is initialised, list no jobs and refuse to execute" in {
      // Passing `identity` leaves the builder unchanged, so JobsService is not overridden with
      // InMemoryJobsService here.
      withApplication(new JobsApplication((_, _) => (), identity)) { jobs =>
        jobs.await(jobs.app.injector.instanceOf(managerKey) ? ListJobs) must_== JobsList(Seq())
        jobs.await(jobs.executionService.executeJob(0)) must throwA[RuntimeException]("Manager not initialised")
      }
    }

    "list the jobs once the manager is initialised" in {
      withJobs() { jobs =>
        val job = jobs.createJob("listed")
        val manager = jobs.app.injector.instanceOf(managerKey)
        // Only the manager is fetched, and the execution service is never touched. The listing is
        // polled until the manager has loaded the job.
        eventually(50, 100.millis)(jobs.await(manager ? ListJobs) must beLike {
          case JobsList(Seq(found)) => found must beAJobWith(id = be_==(job.id)) })
      }
    }

    "run a job on its cron schedule without any call" in {
      withJobs(completingWork) { jobs =>
        jobs.startWorker()
        // This cron fires every second.
        val job = jobs.createJob("scheduled", Some("* * * ? * *"))
        // Reading the lazy service starts the manager. Nothing calls execute, so every execution
        // comes from the schedule.
        jobs.executionService
        eventually(50, 100.millis)(jobs.executions(job.id) must contain(beCompleted(JobExecutionReason.Scheduled)).atLeast(2))
      }
    }

    "restart a stopped job supervisor, which goes on running the job on its schedule" in {
      withJobs(completingWork) { jobs =>
        jobs.startWorker()
        val job = jobs.createJob("restarted", Some("* * * ? * *"))
        jobs.execute(job.id)
        // The selection matches the supervisor named from the job's name and group, under any
        // parent below /user.
        jobs.app.actorSystem.actorSelection("/user/*/restarted_test_supervisor") ! PoisonPill
        Thread.sleep(200)
        // Executions so far are skipped, so only those made after the stop count towards the two
        // below.
        val before = jobs.executions(job.id).size
        eventually(50, 100.millis)(jobs.executions(job.id).drop(before) must contain(beCompleted(JobExecutionReason.Scheduled)).atLeast(2))
      }
    }

    "restart a job supervisor whose job lookup fails, and run the job" in {
      val lookups = new AtomicInteger()
      withStore(new InMemoryJobsService()(ExecutionContext.global) {
        // Only the first findJob call fails, and later ones reach the store.
        override def findJob(jobId: Int) = if (lookups.getAndIncrement == 0) unavailable else super.findJob(jobId)
      }) { jobs =>
        jobs.startWorker()
        val job = jobs.createJob("relooked")
        jobs.executionService
        // Reading the store's jobs map directly, rather than through findJob, keeps this check off
        // the lookup counter. Ready shows that the supervisor got past the failed lookup.
        eventually(50, 100.millis)(jobs.store.jobs(job.id) must beAJobWith(jobStatus = be_==(JobStatus.Ready)))
        jobs.execute(job.id)
        eventually(50, 100.millis)(jobs.executions(job.id) must contain(exactly(beCompleted(JobExecutionReason.Manual))))
      }
    }

    "restart a job supervisor whose queued-execution lookup fails, and run the job" in {
      val lookups = new AtomicInteger()
      withStore(new InMemoryJobsService()(ExecutionContext.global) {
        override def findQueuedExecution(jobId: Int) = if (lookups.getAndIncrement == 0) unavailable else super.findQueuedExecution(jobId)
      }) { jobs =>
        jobs.startWorker()
        val job = jobs.createJob("requeued")
        jobs.executionService
        // A second lookup shows the failed one was followed by another attempt.
        eventually(50, 100.millis)(lookups.get must be_>(1))
        jobs.execute(job.id)
        eventually(50, 100.millis)(jobs.executions(job.id) must contain(exactly(beCompleted(JobExecutionReason.Manual))))
      }
    }

    "cancel an execution whose worker reports no progress within the job's timeout" in {
      withJobs() { jobs =>
        jobs.startWorker()
        // The default work does nothing, so no progress ever arrives within the 400 ms timeout.
        val job = jobs.createJob("silent", timeout = 400)
        jobs.execute(job.id)
        eventually(50, 100.millis)(jobs.executions(job.id) must contain(exactly(beAJobExecutionWith(
          jobExecutionStatus = be_==(JobExecutionStatus.Errored), message = beSome("Timed out waiting for progress message from executor.")))))
        jobs.received.poll(1, SECONDS) must beAnInstanceOf[Execute]
        // After Execute, the worker is sent a cancel whose reason mentions the timeout.
        jobs.received.poll(1, SECONDS) must beLike { case CancelExecution(reason) => reason must contain("Timed out") }
        eventually(50, 100.millis)(jobs.job(job.id) must beAJobWith(jobStatus = be_==(JobStatus.Ready)))
      }
    }

    "record an execution left Running in the store as Errored when the manager starts" in {
      withJobs() { jobs =>
        jobs.startWorker()
        val job = jobs.createJob("interrupted")
        val left = jobs.await(jobs.store.queueExecution(job.id, JobExecutionReason.Manual))
        // The execution is marked Running in the store before the manager starts, as if left over
        // from an earlier run.
        jobs.await(jobs.store.recordExecutionStarted(left.id))
        // Only now is the manager started, and it finds that execution at start-up.
        jobs.executionService
        eventually(50, 100.millis)(jobs.executions(job.id) must contain(exactly(beAJobExecutionWith(id = be_==(left.id),
          jobExecutionStatus = be_==(JobExecutionStatus.Errored), message = beSome("Cancelled during supervisor start")))))
      }
    }

    "wait for a worker that does not exist yet and run the job once it does" in {
      withJobs(completingWork) { jobs =>
        val job = jobs.createJob("waiting")
        // No worker is started yet, so the job is expected to wait for it.
        jobs.executionService
        eventually(50, 100.millis)(jobs.job(job.id) must beAJobWith(jobStatus = be_==(JobStatus.WaitingForWorker)))
        jobs.startWorker()
        jobs.execute(job.id)
        eventually(50, 100.millis)(jobs.executions(job.id) must contain(exactly(beCompleted(JobExecutionReason.Manual))))
      }
    }

    "run the manager in the actor system named by jobs.actorSystemName, shut down with the application" in {
      // The named system comes from ActorSystemProvider as a singleton under the qualifier
      // "jobs-test".
      val named = new JobsApplication(completingWork, _.configure("jobs.actorSystemName" -> "jobs-test").overrides(
        bind[JobsService].to[InMemoryJobsService],
        bind[ActorSystem].qualifiedWith("jobs-test").to(new ActorSystemProvider("jobs-test")).in[Singleton]))
      // The system is fetched before the test so its termination can be awaited after the
      // application stops.
      val system = named.app.injector.instanceOf(BindingKey(classOf[ActorSystem]).qualifiedWith("jobs-test"))
      withApplication(named) { jobs =>
        // The worker is started in the named system so that /user/worker resolves there.
        jobs.startWorker(system)
        val job = jobs.createJob("named")
        jobs.execute(job.id)
        jobs.app.injector.instanceOf(managerKey).path.address.system must_== "jobs-test"
        eventually(50, 100.millis)(jobs.executions(job.id) must contain(exactly(beCompleted(JobExecutionReason.Manual))))
      }
      // Stopping the application is expected to terminate the named system as well.
      named.await(system.whenTerminated) must not(beNull)
    }
  }

  "An execution supervisor" should {

    "flush the worker's progress to the store while the worker runs" in {
      // The worker reports one unit, then holds the execution open for 1.5 seconds before
      // completing.
      withJobs { (execution, supervisor) =>
        val updates = new ExecutionUpdateServiceImpl(execution.id, supervisor)
        updates.unitOfWorkStarted()
        updates.unitOfWorkComplete()
        Thread.sleep(1500)
        updates.executionComplete(JobExecutionStatus.Complete, None, None)
      } { jobs =>
        jobs.startWorker()
        val job = jobs.createJob("flushed")
        jobs.execute(job.id)
        // Polling every 50 ms catches the Running record with its counts. This shows progress
        // reached the store before the worker finished.
        eventually(50, 50.millis)(jobs.executions(job.id) must contain(exactly(beAJobExecutionWith(
          jobExecutionStatus = be_==(JobExecutionStatus.Running), unitsOfWork = be_==(1), completedUnitsOfWork = be_==(1)))))
        eventually(50, 100.millis)(jobs.executions(job.id) must contain(exactly(beAJobExecutionWith(
          jobExecutionStatus = be_==(JobExecutionStatus.Complete), unitsOfWork = be_==(1)))))
      }
    }

    "pass on a cancel that arrives before it has started, once the worker has started" in {
      withJobs() { jobs =>
        val worker = jobs.startWorker()
        val job = jobs.createJob("cancelled")
        val queued = jobs.await(jobs.store.queueExecution(job.id, JobExecutionReason.Manual))
        // The supervisor is built directly, bypassing the manager, so the cancel can be sent to it
        // before it is told to start.
        val executor = jobs.app.actorSystem.actorOf(ExecutionSupervisorActor.props(worker, queued, jobs.store,
          jobs.app.injector.instanceOf[JobsModuleConfiguration], 1.second))
        executor ! CancelExecution("cancelled early")
        executor ! JobSupervisorProtocol.Start(JobExecutionReason.Manual)
        jobs.received.poll(1, SECONDS) must beAnInstanceOf[Execute]
        // The early cancel reaches the worker only after Execute.
        jobs.received.poll(1, SECONDS) must_== CancelExecution("cancelled early")
        eventually(50, 100.millis)(jobs.executions(job.id) must contain(exactly(beAJobExecutionWith(
          jobExecutionStatus = be_==(JobExecutionStatus.Errored), message = beSome("cancelled early")))))
      }
    }

    "stop without recording anything when a message carries another execution id" in {
      withJobs { (execution, supervisor) =>
        // This update carries an id of another execution.
        new ExecutionUpdateServiceImpl(execution.id + 100, supervisor).unitOfWorkStarted()
        new ExecutionUpdateServiceImpl(execution.id, supervisor).executionComplete(JobExecutionStatus.Complete, None, None)
      } { jobs =>
        jobs.startWorker()
        val job = jobs.createJob("mismatched", timeout = 400)
        jobs.execute(job.id)
        jobs.received.poll(1, SECONDS) must beAnInstanceOf[Execute]
        // The supervisor does not answer the completion, so its future fails and pipeTo hands the
        // worker a Status.Failure.
        jobs.received.poll(3, SECONDS) must beAnInstanceOf[Status.Failure]
        // The store still shows Running with no units, so nothing from either message was
        // recorded.
        jobs.executions(job.id) must contain(exactly(beAJobExecutionWith(
          jobExecutionStatus = be_==(JobExecutionStatus.Running), unitsOfWork = be_==(0))))
      }
    }
  }
}
