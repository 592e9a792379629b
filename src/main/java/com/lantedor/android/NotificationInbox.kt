/*
 * Registers this device for a server-side message inbox and turns the fetched messages into
 * notifications. prepare creates and stores a random key for one owner, and activate then
 * schedules a persisted 15-minute periodic job plus an immediate one-off job. Each job run calls
 * sync, which posts the key and the last seen id, then shows every newer item. All state lives in
 * one private preferences file holding owner, key, active and cursor, and clear wipes it together
 * with both jobs and every tagged notification. The methods that change state synchronize on the
 * object, so sync cannot apply a result after the registration has changed.
 */
package com.lantedor.android

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object NotificationInbox {
  const val EXTRA_PAGE = "lantedor_inbox_page"

  const val CHANNEL = "lantedor-messages"
  /**
   * Fixed job ids let getPendingJob and cancel find the single periodic job and the single
   * on-demand job.
   */
  private const val PERIODIC_JOB = 71_403
  private const val OPEN_JOB = 71_404
  /**
   * Every posted notification's tag starts with this prefix, so clear cancels only inbox
   * notifications.
   */
  private const val TAG_PREFIX = "lantedor-inbox:"
  /**
   * Page names outside this set are rejected in page() and replaced in show().
   */
  private val pages = setOf("dashboard", "planning", "debts")

  private fun prefs(context: Context) = context.getSharedPreferences("notification-inbox", Context.MODE_PRIVATE)
  private fun manager(context: Context) = context.getSystemService(NotificationManager::class.java)
  private fun scheduler(context: Context) = context.getSystemService(JobScheduler::class.java)

  fun ensureChannel(context: Context) {
    manager(context).createNotificationChannel(
      NotificationChannel(CHANNEL, "یادآوری‌ها و اطلاعیه‌های جیب‌بان", NotificationManager.IMPORTANCE_DEFAULT).apply {
        lockscreenVisibility = Notification.VISIBILITY_PRIVATE
      },
    )
  }

  /**
   * True only if the runtime permission is granted (Android 13 and later), notifications are
   * enabled, and the channel is not IMPORTANCE_NONE. A channel that was never created passes the
   * last test because its importance is null.
   */
  fun permitted(context: Context): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
      return false
    }
    val manager = manager(context)
    return manager.areNotificationsEnabled() &&
      manager.getNotificationChannel(CHANNEL)?.importance != NotificationManager.IMPORTANCE_NONE
  }

  /**
   * Yields null unless owner is positive and equals the stored owner, so a key stored for another
   * account is never returned.
   */
  fun key(context: Context, owner: Int) =
    prefs(context).takeIf { it.getInt("owner", 0) == owner && owner > 0 }?.getString("key", null)

  fun active(context: Context, owner: Int) = key(context, owner) != null && prefs(context).getBoolean("active", false)

  @Synchronized
  fun prepare(context: Context, owner: Int): String {
    // Throws IllegalArgumentException when owner is zero or negative, or when notifications are
    // not permitted.
    require(owner > 0 && permitted(context))
    // Repeated calls for the same owner return the key already stored.
    key(context, owner)?.let { return it }
    // Wipes any other account's state, jobs and notifications before the new key is written.
    clear(context)
    val bytes = ByteArray(32)
    SecureRandom().nextBytes(bytes)
    // The 32 random bytes become 64 lowercase hex characters, for example byte 0x0A becomes "0a".
    val key = bytes.joinToString(separator = "") { "%02x".format(it) }
    // commit writes synchronously, and check throws if it fails, so no key is returned unless it
    // was stored.
    check(prefs(context).edit().putInt("owner", owner).putString("key", key).commit())
    return key
  }

  @Synchronized
  fun activate(context: Context, owner: Int) {
    // prepare must already have stored a key for this owner.
    require(key(context, owner) != null && permitted(context))
    val scheduler = scheduler(context)
    // An existing periodic job is kept, so activating again does not restart its schedule.
    // setPersisted keeps the job across reboots.
    if (scheduler.getPendingJob(PERIODIC_JOB) == null) {
      check(
        scheduler.schedule(
          job(context, PERIODIC_JOB)
            .setPersisted(true)
            .setPeriodic(TimeUnit.MINUTES.toMillis(15))
            .build(),
        ) == JobScheduler.RESULT_SUCCESS,
      )
    }
    check(prefs(context).edit().putBoolean("active", true).commit())
    checkNow(context)
  }

  fun checkNow(context: Context) {
    // At most one one-off job is queued at a time. The call does nothing while inactive or not
    // permitted.
    if (prefs(context).getBoolean("active", false) && permitted(context) && scheduler(context).getPendingJob(OPEN_JOB) == null) {
      scheduler(context).schedule(job(context, OPEN_JOB).build())
    }
  }

  private fun job(context: Context, id: Int) =
    JobInfo.Builder(id, ComponentName(context, NotificationInboxJob::class.java))
      .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)

  @Synchronized
  fun ensureAccount(context: Context, owner: Int) {
    // A different owner, including 0 when nothing is stored, resets everything. The same owner
    // keeps its key and cursor.
    if (prefs(context).getInt("owner", 0) != owner) {
      clear(context)
    }
  }

  @Synchronized
  fun clear(context: Context) {
    prefs(context).edit().clear().commit()
    scheduler(context).cancel(PERIODIC_JOB)
    scheduler(context).cancel(OPEN_JOB)
    manager(context).activeNotifications
      .filter { it.tag?.startsWith(TAG_PREFIX) == true }
      .forEach { manager(context).cancel(it.tag, it.id) }
  }

  fun page(intent: Intent?) = intent?.getStringExtra(EXTRA_PAGE)?.takeIf(pages::contains)

  /**
   * Returns whether the job should retry. It is true only for an unexpected HTTP status. It is
   * false when the device is unregistered, inactive, not permitted or unauthorized, and after a
   * successful fetch.
   */
  fun sync(context: Context): Boolean {
    val settings = prefs(context)
    val key = settings.getString("key", null) ?: return false
    if (!settings.getBoolean("active", false) || !permitted(context)) {
      return false
    }
    // Highest item id already shown, 0 before any item.
    val after = settings.getLong("cursor", 0)
    val connection = URL("https://app.budget-service.example/?api=1").openConnection() as HttpURLConnection
    return try {
      // Redirects are not followed, so a redirect status reaches the retry branch.
      connection.instanceFollowRedirects = false
      connection.connectTimeout = 8_000
      connection.readTimeout = 8_000
      connection.requestMethod = "POST"
      connection.doOutput = true
      connection.useCaches = false
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
      val body = "action=push_apk_fetch&device_key=$key&after=$after".toByteArray()
      connection.setFixedLengthStreamingMode(body.size)
      connection.outputStream.use { it.write(body) }
      when (connection.responseCode) {
        401 -> {
          // The server no longer knows this device key: drop the local registration.
          synchronized(this) {
            // Clears only if the key is unchanged, so a registration made while the request was in
            // flight survives.
            if (settings.getString("key", null) == key) {
              clear(context)
            }
          }
          false
        }
        200 -> {
          val json = connection.inputStream.bufferedReader().use { it.readText() }
          val items = JSONObject(json).getJSONArray("items")
          synchronized(this) {
            // The registration may have been cleared, replaced or deactivated during the request.
            // In that case nothing is shown.
            if (settings.getString("key", null) != key || !settings.getBoolean("active", false) || !permitted(context)) {
              return false
            }
            for (index in 0 until items.length()) {
              val item = items.getJSONObject(index)
              val id = item.getString("id").toLong()
              // Ids at or below the cursor are skipped, and the cursor is saved after each item.
              // Example: with cursor 7 and items 5, 8, 9, items 8 and 9 are shown and the cursor
              // ends at 9. A non-numeric id throws, and the job then retries.
              if (id > settings.getLong("cursor", 0)) {
                show(context, id, item)
                check(settings.edit().putLong("cursor", id).commit())
              }
            }
          }
          false
        }
        else -> true
      }
    } finally {
      connection.disconnect()
    }
  }

  private fun show(context: Context, id: Long, item: JSONObject) {
    // A missing or unknown page falls back to dashboard.
    val page = item.optString("page").takeIf(pages::contains) ?: "dashboard"
    // Each id gets its own data URI, so the PendingIntents stay distinct despite the shared
    // request code 0.
    val intent = Intent(context, MainActivity::class.java)
      .setData(Uri.parse("lantedor-internal://inbox/$id"))
      .putExtra(EXTRA_PAGE, page)
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    val pending = PendingIntent.getActivity(
      context,
      0,
      intent,
      PendingIntent.FLAG_IMMUTABLE,
    )
    // The title is truncated to 100 characters and the body to 240.
    val title = item.getString("title").take(100)
    val body = item.getString("body").take(240)
    // Private visibility with a generic public version keeps the message text off a secure lock
    // screen.
    val notification = Notification.Builder(context, CHANNEL)
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(Notification.BigTextStyle().bigText(body))
      .setContentIntent(pending)
      .setOnlyAlertOnce(true)
      .setAutoCancel(true)
      .setVisibility(Notification.VISIBILITY_PRIVATE)
      .setPublicVersion(
        Notification.Builder(context, CHANNEL)
          .setSmallIcon(R.drawable.ic_notification)
          .setContentTitle("جیب‌بان")
          .setContentText("یک اعلان جدید دارید.")
          .build(),
      )
      .build()
    // The id is part of the tag with a fixed notification id of 0, so each message gets its own
    // notification.
    manager(context).notify("$TAG_PREFIX$id", 0, notification)
  }
}
