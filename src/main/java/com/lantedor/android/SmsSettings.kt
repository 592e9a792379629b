/*
 * Persists SMS receiving settings (an enabled flag, an owner number and free-text senders) in the
 * private "sms-settings" preferences. Every writer is synchronized on the object, so the receiving
 * snapshot never sees an update half applied.
 */
package com.lantedor.android

import android.content.Context
import android.content.SharedPreferences

object SmsSettings {
    data class Receiving(
        val enabled: Boolean,
        val owner: Int,
        val senders: Set<String>
    )

    private fun prefs(context: Context) =
        context.getSharedPreferences("sms-settings", Context.MODE_PRIVATE)

    fun enabled(context: Context) = prefs(context).getBoolean("enabled", false)
    fun owner(context: Context) = prefs(context).getInt("owner", 0)
    @Synchronized fun setOwner(context: Context, owner: Int) {
        prefs(context).edit().putInt("owner", owner).apply()
    }
    @Synchronized fun setEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean("enabled", enabled).apply()
    }
    fun senderText(context: Context) = prefs(context).getString("senders", "").orEmpty()
    @Synchronized fun setSenders(context: Context, value: String) {
        prefs(context).edit().putString("senders", value).apply()
    }
    @Synchronized fun activate(context: Context, owner: Int) {
        val prefs = prefs(context)
        val edit = prefs.edit().putInt("owner", owner).putBoolean("enabled", true)
        // Switching to a different owner clears the stored senders in the same edit, while
        // re-activating the current owner keeps them.
        if (prefs.getInt("owner", 0) != owner) edit.putString("senders", "")
        edit.apply()
    }
    @Synchronized fun receiving(context: Context) = Receiving(
        enabled(context), owner(context), senders(context)
    )

    /**
     * Splits on newline, comma or Arabic comma, then trims and drops blanks, so "a, b\n\nb" yields
     * {a, b}.
     */
    fun senders(context: Context) = senderText(context)
        .split('\n', ',', '،')
        .map(String::trim)
        .filter(String::isNotEmpty)
        .toSet()
}
