/*
 * Builds a specs2 matcher for JobExecution values that checks each field against its own matcher
 * and lets a test name only the fields it cares about, since every unnamed field defaults to
 * AlwaysMatcher and accepts any value.
 */
package au.com.solriria
package jobs
package model

import java.util.Date

import org.specs2.matcher.{AlwaysMatcher, Matcher}
import play.api.libs.json.JsValue

object JobExecutionMatcher {

  /**
   * Each argument is adapted with ^^ to pull its field from the JobExecution, and all twelve are
   * joined with and, so a match succeeds only when every field matcher does; for example,
   * beAJobExecutionWith(id = beEqualTo(3)) fails only when id differs from 3.
   */
  def beAJobExecutionWith(
    jobId: Matcher[Int] = AlwaysMatcher(),
    id: Matcher[Int] = AlwaysMatcher(),
    queuedAt: Matcher[Date] = AlwaysMatcher(),
    startedAt: Matcher[Option[Date]] = AlwaysMatcher(),
    message: Matcher[Option[String]] = AlwaysMatcher(),
    finishedAt: Matcher[Option[Date]] = AlwaysMatcher(),
    unitsOfWork: Matcher[Int] = AlwaysMatcher(),
    completedUnitsOfWork: Matcher[Int] = AlwaysMatcher(),
    failedUnitsOfWork: Matcher[Int] = AlwaysMatcher(),
    jobExecutionStatus: Matcher[JobExecutionStatus.JobExecutionStatus] = AlwaysMatcher(),
    jobExecutionReason: Matcher[JobExecutionReason.JobExecutionReason] = AlwaysMatcher(),
    data: Matcher[Option[JsValue]] = AlwaysMatcher()): Matcher[JobExecution] =

    (jobId ^^ { (_: JobExecution).jobId }) and
    (id ^^ { (_: JobExecution).id }) and
    (queuedAt ^^ { (_: JobExecution).queuedAt }) and
    (startedAt ^^ { (_: JobExecution).startedAt }) and
    (message ^^ { (_: JobExecution).message }) and
    (finishedAt ^^ { (_: JobExecution).finishedAt }) and
    (unitsOfWork ^^ { (_: JobExecution).unitsOfWork }) and
    (completedUnitsOfWork ^^ { (_: JobExecution).completedUnitsOfWork }) and
    (failedUnitsOfWork ^^ { (_: JobExecution).failedUnitsOfWork }) and
    (jobExecutionStatus ^^ { (_: JobExecution).jobExecutionStatus }) and
    (jobExecutionReason ^^ { (_: JobExecution).jobExecutionReason }) and
    (data ^^ { (_: JobExecution).data })
}
