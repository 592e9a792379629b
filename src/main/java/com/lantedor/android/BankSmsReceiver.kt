/*
 * Handles incoming SMS broadcasts off the main thread, using goAsync and a single shared worker.
 * The worker groups message parts by sender, filters them through BankRules and queues each match.
 * It notifies only when SmsQueue.add reports an addition. The worker's outcome is stored as the
 * receive-error flag.
 */
package com.lantedor.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class BankSmsReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION || !SmsSettings.enabled(context)) return
    val pending = goAsync()
    val app = context.applicationContext
    try {
      // Cleared before the hand-off, so a failure the worker records is not overwritten.
      context.getSharedPreferences("sms-settings",Context.MODE_PRIVATE).edit().putBoolean("receive-error",false).apply()
      executor.execute {
        try {
          // Re-checked because the setting can change while the task waits.
          if (SmsSettings.enabled(app)) receive(app, intent)
        } finally {
          pending.finish()
        }
      }
    } catch (_: Exception) {
      // If the hand-off throws, the worker never runs, so finish is called here.
      pending.finish()
    }
  }

  private fun receive(context: Context, intent: Intent) {
    try {
      val settings = SmsSettings.receiving(context)
      if(!settings.enabled || settings.owner <= 0) return
    val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent)
    val subscription = intent.getIntExtra("subscription", -1)
    // Multipart messages arrive as separate parts; join them per sender
    messages.groupBy { it.originatingAddress.orEmpty() }.forEach { (sender, parts) ->
      val body = parts.joinToString("") { it.messageBody.orEmpty() }
      if (!BankRules.matches(sender, body, settings.senders)) return@forEach
      // Uses the earliest part's time, falling back to the current time when that is zero or
      // negative.
      val timestamp = parts.minOfOrNull { it.timestampMillis }?.takeIf { it > 0 } ?: System.currentTimeMillis()
      val item = QueuedSms(BankRules.id(sender, body, timestamp, subscription), sender, body, timestamp, subscription, owner = settings.owner)
      if (SmsQueue.add(context, item)) SmsNotifications.show(context, item)
    }
        context.getSharedPreferences("sms-settings",Context.MODE_PRIVATE).edit().putBoolean("receive-error",false).apply()
    } catch (_: Exception) { context.getSharedPreferences("sms-settings",Context.MODE_PRIVATE).edit().putBoolean("receive-error",true).apply() }
  }

  companion object {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
  }
}
