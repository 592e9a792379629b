package com.lantedor.android

import android.content.Context
import org.json.JSONArray

/**
 * Captured bank SMS, stored as a JSON array of [QueuedSms.json] entries.
 */
object SmsQueue {
  private fun prefs(context: Context) = context.getSharedPreferences("sms-queue", Context.MODE_PRIVATE)

  /**
   * Returns false, and stores nothing, when an item with the same id is already queued.
   */
  @Synchronized
  fun add(context: Context, item: QueuedSms): Boolean {
    val items = JSONArray(prefs(context).getString("items", "[]"))
    if ((0 until items.length()).any { QueuedSms.from(items.getJSONObject(it)).id == item.id }) return false
    return prefs(context).edit().putString("items", items.put(item.json()).toString()).commit()
  }
}
