/*
 * Posts a notification for one captured SMS on the inbox's channel. It is titled with the sender,
 * shows the full body, opens the main screen when tapped and then goes away.
 */
package com.lantedor.android

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object SmsNotifications {
  fun show(context: Context, item: QueuedSms) {
    // The intent carries no page extra, so a tap loads the bare site, and every SMS notification
    // shares this one PendingIntent.
    val open = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
    val notification = Notification.Builder(context, NotificationInbox.CHANNEL)
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle(item.sender)
      .setContentText(item.body)
      .setStyle(Notification.BigTextStyle().bigText(item.body))
      .setContentIntent(open)
      .setAutoCancel(true)
      .setVisibility(Notification.VISIBILITY_PRIVATE)
      .build()
    // One notification per item; the tag is outside the inbox's prefix, so clearing the inbox keeps it.
    context.getSystemService(NotificationManager::class.java).notify("lantedor-sms:${item.id}", 0, notification)
  }
}
