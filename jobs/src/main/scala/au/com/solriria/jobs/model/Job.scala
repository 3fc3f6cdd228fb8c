/*
 * Defines the job-scheduling data model: three status and reason enumerations, a Job with its
 * execution summary, and JobExecution records, each case class with a Play JSON Format in its
 * companion. Enumeration values are written as their label strings by hand-written Formats, which
 * the macro-derived case-class Formats pick up implicitly.
 */
package au.com.solriria.jobs.model

import java.util.Date

import play.api.libs.json._

/**
  * Represents the current status of a JobExecution.
  */
//noinspection TypeAnnotation
object JobExecutionStatus extends Enumeration {
  type JobExecutionStatus = Value
  /**
   * Each value has a fixed id and a display label; the JSON Formats read and write the label, not
   * the identifier.
   */
  val Running = Value(0, "Running")
  val Complete = Value(1, "Complete")
  val Failed = Value(2, "Failed")
  val Errored = Value(3, "Errored")
  val Cancelled = Value(4, "Cancelled")
  val Queued = Value(5, "Queued")
}

/**
  * Contains the reason for the execution of the job.
  */
//noinspection TypeAnnotation
object JobExecutionReason extends Enumeration {
  type JobExecutionReason = Value
  val Scheduled = Value(0, "Scheduled")
  val Manual = Value(1, "Manual")
}

/**
  * The current status of a Job.
  */
//noinspection TypeAnnotation
object JobStatus extends Enumeration {
  type JobStatus = Value
  val Uninitialised = Value(0, "Unititialised")
  /**
   * A label can differ from its identifier; for example, WaitingForWorker travels in JSON as
   * "Waiting For Worker".
   */
  val WaitingForWorker = Value(1, "Waiting For Worker")
  val Ready = Value(2, "Ready")
  val Running = Value(3, "Running")
}

/**
  * Represents a job that can be executed.
  */
case class Job(
  id: Int,
  name: String,
  group: String,
  schedule: Option[String],
  actorName: String,
  timeout: Option[Long],
  jobStatus: JobStatus.JobStatus,
  jobExecutionSummary: JobExecutionSummary
) {
  /**
   * Computed from constructor fields, so it is not part of case-class equality or the derived
   * JSON; for example, name "sync" and group "nightly" give "sync_nightly".
   */
  val fullJobName: String = name + "_" + group
}

/**
  * Summarises the outcomes of a Job's executions.
  */
case class JobExecutionSummary(
  lastSuccessfulExecutionId: Option[Int],
  lastFailedExecutionId: Option[Int],
  lastExecutionId: Option[Int],
  runningExecutionId: Option[Int],
  totalExecutions: Int,
  completedExecutions: Int,
  failedExecutions: Int,
  erroredExecutions: Int,
  cancelledExecutions: Int,
  runningExecutions: Int,
  queuedExecutions: Int
)

object JobExecutionSummary {
  /**
   * Job's derived Format needs this Format in implicit scope for its nested summary; None fields
   * are omitted on write, and absent keys read as None.
   */
  implicit val jsonFormatter = Json.format[JobExecutionSummary]
}

object Job {
  import JobStatus._
  implicit val jobStatusFormat = new Format[JobStatus] {
    // A non-string value throws JsResultException and an unknown label throws
    // NoSuchElementException, rather than giving a JsError.
    def reads(json: JsValue) = JsSuccess(JobStatus.withName(json.as[String]))
    def writes(status: JobStatus) = JsString(status.toString)
  }
  import play.api.libs.functional.syntax._

  /**
   * Comes after jobStatusFormat because an implicit without a type annotation is only visible to
   * code after it in the same body.
   */
  implicit val jsonFormatter = Json.format[Job]
}

/**
  * A record of an execution of a Job.
  */
case class JobExecution(
  id: Int,
  jobId: Int,
  queuedAt: Date,
  startedAt: Option[Date],
  message: Option[String],
  finishedAt: Option[Date],
  unitsOfWork: Int,
  completedUnitsOfWork: Int,
  failedUnitsOfWork: Int,
  jobExecutionStatus: JobExecutionStatus.JobExecutionStatus,
  jobExecutionReason: JobExecutionReason.JobExecutionReason,
  data: Option[JsValue]
)

object JobExecution {
  import JobExecutionStatus._
  import JobExecutionReason._

  implicit val jobExecutionStatusFormat = new Format[JobExecutionStatus] {
    def reads(json: JsValue) = JsSuccess(JobExecutionStatus.withName(json.as[String]))
    def writes(status: JobExecutionStatus) = JsString(status.toString)
  }

  implicit val jobExecutionReasonFormat = new Format[JobExecutionReason] {
    def reads(json: JsValue) = JsSuccess(JobExecutionReason.withName(json.as[String]))
    def writes(status: JobExecutionReason) = JsString(status.toString)
  }

  /**
   * Uses the two enumeration Formats above; data carries arbitrary JSON unchanged.
   */
  implicit val jsonFormatter = Json.format[JobExecution]
}
