/*
 * Hosts the web app in a WebView and gives the page a JavaScript bridge to device login, SMS
 * capture settings and the notification inbox. onCreate sets things up in a fixed order: the
 * notification channel, the permission request, the login helper, then the WebView with its link
 * filter and bridge, and last the page load. A notification tap carries a page name that becomes a
 * page query on the site URL, both at launch and in onNewIntent. Signing answers asynchronously
 * through reply, which calls lantedorAndroidReply in the page; the other bridge calls return at
 * once.
 */
package com.lantedor.android

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.FragmentActivity
import org.json.JSONObject

/**
 * Shows the web app and hands the page the device's parts through the LantedorAndroid bridge.
 */
class MainActivity : FragmentActivity() {
  /**
   * Set in onCreate; onNewIntent and reply assume onCreate has run.
   */
  private lateinit var web: WebView
  private lateinit var login: DeviceLogin

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The channel has to exist before anything posts to it, and SMS and inbox notifications both
    // use it.
    NotificationInbox.ensureChannel(this)
    // Only API 33 and above treat notification posting as a runtime permission, so earlier
    // versions ask nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ask(Manifest.permission.POST_NOTIFICATIONS)
    login = DeviceLogin(this)
    web = WebView(this)
    web.settings.javaScriptEnabled = true
    web.settings.domStorageEnabled = true
    web.webViewClient = object : WebViewClient() {
      // Only the trusted site stays in the app; every other link opens outside it.
      override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Returning false lets the WebView load the link itself. Returning true hands any other
        // link to whatever app handles ACTION_VIEW.
        if (TrustedSite.accepts(request.url.toString())) return false
        startActivity(Intent(Intent.ACTION_VIEW, request.url))
        return true
      }
    }
    // The WebView applies a registered interface only from the next page load, so the bridge has
    // to be added before loadUrl.
    web.addJavascriptInterface(Bridge(), "LantedorAndroid")
    setContentView(web)
    // With no page in the intent the bare site loads; a tap carrying "debts" loads the site URL
    // with ?page=debts.
    web.loadUrl(NotificationInbox.page(intent)?.let { "${TrustedSite.URL}?page=$it" } ?: TrustedSite.URL)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // A null page, such as an unknown value, leaves the current page as it is.
    NotificationInbox.page(intent)?.let { web.loadUrl("${TrustedSite.URL}?page=$it") }
  }

  override fun onResume() {
    super.onResume()
    // Each resume asks the inbox to check; the tests show this queues the inbox job again after it
    // has run.
    NotificationInbox.checkNow(this)
  }

  private fun ask(permission: String) {
    if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) requestPermissions(arrayOf(permission), 1)
  }

  private fun reply(id: String, result: Any?, error: String?) {
    // The id and error are quoted as JSON strings, but result goes in as raw script text. For
    // example, reply("4", null, "Too many attempts") runs lantedorAndroidReply("4", null, "Too
    // many attempts").
    web.evaluateJavascript("lantedorAndroidReply(${JSONObject.quote(id)}, $result, ${error?.let(JSONObject::quote)})", null)
  }

  /**
   * WebView calls these methods off the main thread. Login work therefore hops onto the UI thread
   * with runOnUiThread, while the settings and inbox calls run on the calling thread.
   */
  inner class Bridge {
    private val context: Context get() = this@MainActivity

    @JavascriptInterface fun deviceLoginStatus() = login.status().toString()

    /**
     * Returns to the page at once. The outcome comes later through reply with the same id, and an
     * exception thrown while starting becomes an error reply.
     */
    @JavascriptInterface fun deviceLoginSign(id: String, challenge: String) = runOnUiThread {
      try {
        login.sign(challenge) { result, error -> reply(id, result, error) }
      } catch (error: Exception) {
        reply(id, null, error.message)
      }
    }

    /**
     * Cancelling sends no reply for the request it ends.
     */
    @JavascriptInterface fun deviceLoginCancel() = runOnUiThread { login.cancel() }

    /**
     * receiveError is read straight from the sms-settings preferences and reads false until
     * something sets it.
     */
    @JavascriptInterface fun smsStatus() = JSONObject()
      .put("enabled", SmsSettings.enabled(context))
      .put("owner", SmsSettings.owner(context))
      .put("senders", SmsSettings.senderText(context))
      .put("receiveError", getSharedPreferences("sms-settings", Context.MODE_PRIVATE).getBoolean("receive-error", false))
      .toString()

    /**
     * The settings are stored on the bridge thread, and the permission request is then posted to
     * the UI thread.
     */
    @JavascriptInterface fun smsActivate(owner: Int) {
      SmsSettings.activate(context, owner)
      runOnUiThread { ask(Manifest.permission.RECEIVE_SMS) }
    }

    @JavascriptInterface fun smsSetEnabled(enabled: Boolean) = SmsSettings.setEnabled(context, enabled)

    @JavascriptInterface fun smsSetOwner(owner: Int) = SmsSettings.setOwner(context, owner)

    @JavascriptInterface fun smsSetSenders(text: String) = SmsSettings.setSenders(context, text)

    @JavascriptInterface fun inboxPrepare(owner: Int) = NotificationInbox.prepare(context, owner)

    @JavascriptInterface fun inboxActivate(owner: Int) = NotificationInbox.activate(context, owner)

    @JavascriptInterface fun inboxActive(owner: Int) = NotificationInbox.active(context, owner)

    @JavascriptInterface fun inboxEnsureAccount(owner: Int) = NotificationInbox.ensureAccount(context, owner)

    @JavascriptInterface fun inboxClear() = NotificationInbox.clear(context)
  }
}
