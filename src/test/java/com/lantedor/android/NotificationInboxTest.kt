/*
 * Tests the notification inbox through the bridge and its scheduled job, against a local HTTPS
 * stub that plays the budget service. Preparing gives a device key, activating schedules the jobs,
 * and each job run fetches new items and posts them as notifications that open their page. The
 * service's answers decide the outcome: 503 asks for a retry, and 401 drops the registration, its
 * jobs and its notifications. The account calls and clear switch the inbox off.
 */
package com.lantedor.android

import android.Manifest
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.os.Bundle
import android.os.Looper
import android.os.PersistableBundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.ConscryptMode
import stubs.BudgetService

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class NotificationInboxTest {
  private val context = RuntimeEnvironment.getApplication()
  private val manager get() = context.getSystemService(NotificationManager::class.java)
  private lateinit var app: ActivityController<MainActivity>
  private val bridge get() = app.get().bridge()

  @Before fun open() {
    // Without this permission the job sends nothing, so most checks need it.
    shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    app = Robolectric.buildActivity(MainActivity::class.java).setup()
  }

  private fun pendingJobs() = context.getSystemService(JobScheduler::class.java).allPendingJobs.map { it.id }.toSet()

  /** Runs NotificationInboxJob as the system does and returns whether it asked for a retry. */
  private fun runJob(): Boolean {
    // The job is started directly with job id 71_404. Polling is up to 400 × 25 ms, ten seconds,
    // idling the main looper each time so work the job posts back can run.
    val job = Robolectric.setupService(NotificationInboxJob::class.java)
    job.onStartJob(JobParameters(null, "", 71_404, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null))
    repeat(400) { if (!shadowOf(job).isJobFinished) Thread.sleep(25).also { shadowOf(Looper.getMainLooper()).idle() } }
    assertTrue(shadowOf(job).isJobFinished)
    // True means the job asked to be rescheduled.
    return shadowOf(job).isRescheduleNeeded
  }

  @Test fun newItemsBecomeNotificationsThatOpenTheirPage() {
    val key = bridge.inboxPrepare(5)
    // Preparing the same owner again returns the same key.
    assertEquals(key, bridge.inboxPrepare(5))
    assertFalse(bridge.inboxActive(5))
    bridge.inboxActivate(5)
    assertTrue(bridge.inboxActive(5))
    // Activation schedules both jobs.
    assertEquals(setOf(71_403, 71_404), pendingJobs())
    // Opening the app queues a check again once the last one has run.
    context.getSystemService(JobScheduler::class.java).cancel(71_404)
    app.pause().resume()
    assertEquals(setOf(71_403, 71_404), pendingJobs())

    BudgetService().use { service ->
      service.register(key)
      service.queue(key, "Rent", "Due tomorrow", "planning")
      service.queue(key, "Hello", "Welcome", "settings")
      assertFalse(runJob())
      val opens = shadowOf(manager).allNotifications.map { shadowOf(it.contentIntent).savedIntent }
      // The item queued for settings opens the dashboard, and the other opens its own page.
      assertEquals(setOf("planning", "dashboard"), opens.map { NotificationInbox.page(it) }.toSet())
      assertTrue(opens.all { it.component?.className == MainActivity::class.java.name })
      // The cursor holds: a second run shows nothing again.
      manager.cancelAll()
      assertFalse(runJob())
      assertEquals(0, shadowOf(manager).allNotifications.size)
    }
  }

  @Test fun syncAnswersDecideWhatStays() {
    val key = bridge.inboxPrepare(5)
    bridge.inboxActivate(5)
    BudgetService().use { service ->
      service.unavailable = true
      // A 503 from the service makes the job ask for a retry.
      assertTrue(runJob())
      // Without the permission nothing is sent, so the outage is not seen.
      shadowOf(context).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
      assertFalse(runJob())
      shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
      // Back online and registered, the job posts the single queued item.
      service.unavailable = false
      service.register(key)
      service.queue(key, "Rent", "Due tomorrow", "debts")
      assertFalse(runJob())
      assertEquals(1, shadowOf(manager).allNotifications.size)
    }
    // A service that does not know the key answers 401, which drops the registration.
    BudgetService().use { assertFalse(runJob()) }
    // The 401 also cancels both jobs and removes the notification shown earlier.
    assertNull(NotificationInbox.key(context, 5))
    assertEquals(setOf<Int>(), pendingJobs())
    assertEquals(0, shadowOf(manager).allNotifications.size)

    bridge.inboxPrepare(5)
    bridge.inboxActivate(5)
    // Ensuring the account for the same owner keeps the inbox active; for another owner it
    // deactivates it and cancels the jobs.
    bridge.inboxEnsureAccount(5)
    assertTrue(bridge.inboxActive(5))
    bridge.inboxEnsureAccount(6)
    assertFalse(bridge.inboxActive(5))
    assertEquals(setOf<Int>(), pendingJobs())
    bridge.inboxPrepare(6)
    bridge.inboxActivate(6)
    // Clearing deactivates the inbox set up for owner 6.
    bridge.inboxClear()
    assertFalse(bridge.inboxActive(6))
  }
}
