/*
 * Checks the two field matchers used by the service specs. A matcher accepts a value only when
 * every field it is given matches, and rejects it when any given field differs. Fields left out
 * are not checked.
 */
package au.com.solriria.jobs.model

import org.junit.runner.RunWith
import org.specs2.mutable.Specification
import org.specs2.runner.JUnitRunner

import au.com.solriria.jobs.model.JobExecutionMatcher.beAJobExecutionWith
import au.com.solriria.jobs.model.JobMatcher.beAJobWith

@RunWith(classOf[JUnitRunner])
class MatchersSpec extends Specification {

  "beAJobWith accepts a job whose given fields match, and rejects one that differs" in {
    val job = JobDataProvider.empty.copy(id = 3, jobStatus = JobStatus.Ready)
    job must beAJobWith(id = be_==(3), jobStatus = be_==(JobStatus.Ready))
    job must not(beAJobWith(id = be_==(3), jobStatus = be_==(JobStatus.Running)))
    // Only the id is given, so the Ready status is not looked at, and the wrong id alone causes
    // the rejection.
    job must not(beAJobWith(id = be_==(4)))
  }

  "beAJobExecutionWith accepts an execution whose given fields match, and rejects one that differs" in {
    val execution = JobExecutionDataProvider.empty.copy(id = 5, jobId = 3, unitsOfWork = 2, message = Some("done"))
    execution must beAJobExecutionWith(id = be_==(5), jobId = be_==(3), unitsOfWork = be_==(2), message = beSome("done"))
    execution must not(beAJobExecutionWith(id = be_==(5), jobExecutionStatus = be_==(JobExecutionStatus.Complete)))
    // This rejection holds only because the empty execution has no data, so `beSome` fails on that
    // field.
    execution must not(beAJobExecutionWith(data = beSome))
  }
}
