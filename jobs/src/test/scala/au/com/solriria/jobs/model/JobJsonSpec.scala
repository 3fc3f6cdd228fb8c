/*
 * Checks that jobs, execution summaries and executions survive a write to Play JSON and a read
 * back as equal values. Their enumerations are written as their display names.
 */
package au.com.solriria.jobs.model

import java.util.Date

import org.junit.runner.RunWith
import org.specs2.mutable.Specification
import org.specs2.runner.JUnitRunner
import play.api.libs.json.Json

@RunWith(classOf[JUnitRunner])
class JobJsonSpec extends Specification {

  "A job and its summary round trip through JSON, with the status written as its name" in {
    /**
     * The fifth argument is totalExecutions, which the check below reads as 5.
     */
    val summary = JobExecutionSummary(Some(1), Some(2), Some(3), None, 5, 1, 1, 1, 1, 0, 1)
    val job = Job(4, "backup", "nightly", Some("0 0 1 * * ?"), "/user/worker", Some(500L), JobStatus.WaitingForWorker, summary)
    /**
     * The status is written with spaces, as "Waiting For Worker", not as an identifier.
     */
    val json = Json.toJson(job)
    (json \ "jobStatus").as[String] must_== "Waiting For Worker"
    (json \ "jobExecutionSummary" \ "totalExecutions").as[Int] must_== 5
    json.as[Job] must_== job
  }

  "An execution round trips through JSON, with its status and reason written as their names" in {
    /**
     * Dates are given in milliseconds, so equality after the round trip needs the format to keep
     * millisecond precision.
     */
    val execution = JobExecution(6, 4, new Date(1000), Some(new Date(2000)), Some("done"), None, 3, 2, 1,
      JobExecutionStatus.Errored, JobExecutionReason.Scheduled, Some(Json.obj("rows" -> 3)))
    val json = Json.toJson(execution)
    (json \ "jobExecutionStatus").as[String] must_== "Errored"
    (json \ "jobExecutionReason").as[String] must_== "Scheduled"
    // The optional JSON data must also read back equal.
    json.as[JobExecution] must_== execution
  }
}
