/*
 * Holds one queued SMS and converts it to and from a JSONObject, using the property names as keys.
 */
package com.lantedor.android

import org.json.JSONObject

data class QueuedSms(
  val id: String,
  val sender: String,
  val body: String,
  val timestamp: Long,
  val subscription: Int,
  val opened: Boolean = false,
  val sample: Boolean = false,
  val owner: Int = 0,
  val transactionId: Int = 0,
) {
  fun json(): JSONObject = JSONObject()
    .put("id", id)
    .put("sender", sender)
    .put("body", body)
    .put("timestamp", timestamp)
    .put("subscription", subscription)
    .put("opened", opened)
    .put("sample", sample)
    .put("owner", owner)
    .put("transactionId", transactionId)

  companion object {
    // Only id, sender, body and timestamp are required and throw if missing. A missing
    // subscription becomes -1, missing flags false, and missing owner and transactionId 0.
    fun from(value: JSONObject) = QueuedSms(
      value.getString("id"),
      value.getString("sender"),
      value.getString("body"),
      value.getLong("timestamp"),
      value.optInt("subscription", -1),
      value.optBoolean("opened"),
      value.optBoolean("sample"),
      value.optInt("owner"),
      value.optInt("transactionId"),
    )
  }
}
