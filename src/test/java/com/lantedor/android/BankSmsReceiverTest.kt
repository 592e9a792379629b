/*
 * Runs the SMS receiver end to end under Robolectric. It builds real 3GPP SMS-DELIVER PDUs,
 * broadcasts them as an incoming-SMS intent and waits for the notifications the receiver's worker
 * posts. The one test checks that multipart messages are joined, that a repeat and a rejected
 * message add nothing, and that disabling capture or changing the owner stops capture. It then
 * counts what reached the queue.
 */
package com.lantedor.android

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BankSmsReceiverTest {
  private val context = RuntimeEnvironment.getApplication()
  /**
   * A getter, so each read sees the notifications posted so far.
   */
  private val posted get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

  /** A UCS-2 SMS-DELIVER PDU from a numeric sender, sent 2026-12-18 10:00 UTC; parts carry a concatenation header. */
  private fun pdu(sender: String, text: String, part: Int, count: Int) = ByteArrayOutputStream().apply {
    // Byte 0 means no service-centre address. First octet 0x04 marks a deliver PDU, and 0x44 also
    // sets the user-data-header bit that multipart messages need. Then come the sender's digit
    // count and 0x91, the international number type.
    write(byteArrayOf(0, (if (count > 1) 0x44 else 0x04).toByte(), sender.length.toByte(), 0x91.toByte()))
    // Digits are packed as swapped pairs, padded with F when odd. For example, "98300" becomes
    // "98300F", whose pairs 98, 30, 0F go in as 0x89, 0x03, 0xF0.
    write((sender + "F".repeat(sender.length % 2)).chunked(2).map { it.reversed().toInt(16).toByte() }.toByteArray())
    // Protocol id 0 and coding scheme 8 (UCS-2), then the seven-octet timestamp. The timestamp is
    // the same in every PDU, so a resent message matches the earlier one.
    write(byteArrayOf(0, 8, 0x62, 0x21, 0x81.toByte(), 0x01, 0, 0, 0))
    // A five-byte concatenation element: element id 0, length 3, reference 1, part count, then
    // this part's number, counting from 1.
    val header = if (count > 1) byteArrayOf(5, 0, 3, 1, count.toByte(), part.toByte()) else byteArrayOf()
    val body = text.toByteArray(Charsets.UTF_16BE)
    // For UCS-2 the user-data length counts octets, header included.
    write(header.size + body.size)
    write(header)
    write(body)
  }.toByteArray()

  private fun receive(vararg parts: String) {
    // Every part comes from the same sender, and its position gives the part number.
    val pdus = parts.mapIndexed { index, text -> pdu("98300", text, index + 1, parts.size) }.toTypedArray<Any>()
    context.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", pdus).putExtra("format", "3gpp"))
    // Runs the receiver's onReceive, which is posted to the main looper.
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** The receiver's worker takes messages in order, so a later message's notification shows that earlier ones were done. */
  private fun awaitNotifications(count: Int, body: String) {
    // Waits up to 200 × 25 ms, five seconds, for the worker thread to post.
    repeat(200) { if (posted.size < count) Thread.sleep(25) }
    assertEquals(count, posted.size)
    assertTrue(posted.any { it.extras.getCharSequence("android.text").toString() == body })
  }

  @Test fun bankTransactionsAreQueuedAndShownOnce() {
    SmsSettings.activate(context, 7)
    receive("بانک ملت برداشت ۱۲۰,۰۰۰ ", "ریال مانده ۲,۵۰۰,۰۰۰ ریال")
    awaitNotifications(1, "بانک ملت برداشت ۱۲۰,۰۰۰ ریال مانده ۲,۵۰۰,۰۰۰ ریال")
    // The sender comes out with a leading + because the PDU marks it as an international number.
    assertEquals("+98300", posted[0].extras.getString("android.title"))

    // Neither the repeat of the first message nor the next one adds a notification; the count
    // reaches two only with the third.
    receive("بانک ملت برداشت ۱۲۰,۰۰۰ ", "ریال مانده ۲,۵۰۰,۰۰۰ ریال")
    receive("بانک ملت رمز پویا ۴۴۱۲ برای برداشت ۹۰,۰۰۰ ریال")
    receive("بانک ملت واریز ۳۰,۰۰۰ ریال")
    awaitNotifications(2, "بانک ملت واریز ۳۰,۰۰۰ ریال")

    // Disabled capture and owner 0 each drop the message, so only the last send makes the third
    // notification.
    SmsSettings.setEnabled(context, false)
    receive("بانک ملت خرید ۵۵,۰۰۰ ریال")
    SmsSettings.setEnabled(context, true)
    SmsSettings.setOwner(context, 0)
    receive("بانک ملت خرید ۵۵,۰۰۰ ریال")
    SmsSettings.setOwner(context, 7)
    receive("بانک ملت خرید ۵۵,۰۰۰ ریال")
    awaitNotifications(3, "بانک ملت خرید ۵۵,۰۰۰ ریال")
    // Three entries remain queued, one for each notification shown.
    assertEquals(3, JSONArray(context.getSharedPreferences("sms-queue", 0).getString("items", null)).length())
  }
}
