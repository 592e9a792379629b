/*
 * Accepts only https URLs for the fixed host on the default port, without user info.
 */
package com.lantedor.android

import java.net.URI

object TrustedSite {
    const val URL = "https://app.trusted.example/"

    fun accepts(value: String?): Boolean {
        if (value == null) return false
        return try {
            val link = URI(value)
            // A null scheme or host compares unequal instead of throwing, so only malformed input
            // reaches the catch.
            link.scheme.equals("https", true) &&
                link.host.equals("app.trusted.example", true) &&
                link.rawUserInfo == null &&
                (link.port == -1 || link.port == 443)
        } catch (_: Exception) {
            false
        }
    }
}
