/*
 * Runs inbox syncs for JobScheduler away from the main thread. onStartJob queues sync on one
 * shared single-thread executor and reports the result on the main looper. Any exception counts as
 * a request to retry.
 */
package com.lantedor.android

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

class NotificationInboxJob : JobService() {
  /**
   * Running jobs by id. This map is only touched on the main thread.
   */
  private val active = mutableMapOf<Int, JobParameters>()

  override fun onStartJob(params: JobParameters): Boolean {
    active[params.jobId] = params
    executor.execute {
      val reschedule = try {
        NotificationInbox.sync(applicationContext)
      } catch (_: Exception) {
        true
      }
      Handler(Looper.getMainLooper()).post {
        // The identity check stops a job that was stopped or restarted from being finished with
        // stale params.
        if (active[params.jobId] === params) {
          active.remove(params.jobId)
          jobFinished(params, reschedule)
        }
      }
    }
    return true
  }

  override fun onStopJob(params: JobParameters): Boolean {
    active.remove(params.jobId)
    // Returning true asks the system to reschedule the stopped job.
    return true
  }

  companion object {
    private val executor = Executors.newSingleThreadExecutor()
  }
}
