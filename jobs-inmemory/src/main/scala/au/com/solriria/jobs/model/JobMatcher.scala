/*
 * Builds specs2 Job matchers; an id or status check left unset always passes.
 */
package au.com.solriria.jobs.model

import org.specs2.matcher.{AlwaysMatcher, Matcher}

object JobMatcher {

  def beAJobWith(id: Matcher[Int] = new AlwaysMatcher[Int](),
                 jobStatus: Matcher[JobStatus.JobStatus] = new AlwaysMatcher[JobStatus.JobStatus]()): Matcher[Job] =
    // ^^ applies each matcher to a Job field, and both must match.
    id ^^ {
      (_: Job).id
    } and jobStatus ^^ {
      (_: Job).jobStatus
    }

}
