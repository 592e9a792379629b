/*
 * Tests MainActivity's start-up, link filter, notification-tap routing and SMS settings bridge
 * under Robolectric. The extension helpers reach the WebView through the content view, its shadow
 * for loaded URLs and registered interfaces, and the bridge object the page sees. Permission
 * requests are read back as the activity Robolectric records for requestPermissions.
 */
package com.lantedor.android

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.lang.reflect.Proxy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/**
 * The WebView is the only child that setContentView put in the content frame.
 */
fun MainActivity.web() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
fun MainActivity.page(): ShadowWebView = shadowOf(web())
fun MainActivity.bridge() = page().getJavascriptInterface("LantedorAndroid") as MainActivity.Bridge

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * Robolectric records requestPermissions as a started activity whose extra lists the requested
   * names.
   */
  private fun asked(activity: MainActivity) =
    shadowOf(activity).nextStartedActivity.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)?.toList()

  @Test fun startShowsTheSiteWithTheBridge() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals(TrustedSite.URL, activity.page().lastLoadedUrl)
    assertTrue(activity.page().getJavascriptInterface("LantedorAndroid") is MainActivity.Bridge)
    assertTrue(activity.web().settings.javaScriptEnabled)
    // No permission was granted, so onCreate asks for notification posting.
    assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked(activity))
  }

  @Test fun onlyTrustedLinksStayInTheApp() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // A proxy stands in for WebResourceRequest and answers only getUrl; every other method returns
    // null.
    fun follow(url: String) = activity.page().webViewClient.shouldOverrideUrlLoading(
      activity.web(),
      Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, method, _ ->
        if (method.name == "getUrl") Uri.parse(url) else null
      } as WebResourceRequest,
    )
    // Drops the permission request recorded at start-up, so only link launches remain.
    shadowOf(activity).clearNextStartedActivities()
    assertFalse(follow("https://app.trusted.example/debts"))
    assertNull(shadowOf(activity).nextStartedActivity)
    // A host that merely begins with the trusted host is sent outside as an ACTION_VIEW with the
    // same URL.
    assertTrue(follow("https://app.trusted.example.evil.example/"))
    val outside = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, outside.action)
    assertEquals("https://app.trusted.example.evil.example/", outside.dataString)
  }

  @Test fun notificationTapOpensItsPage() {
    val tap = Intent().putExtra(NotificationInbox.EXTRA_PAGE, "debts")
    val controller = Robolectric.buildActivity(MainActivity::class.java, tap).setup()
    assertEquals("${TrustedSite.URL}?page=debts", controller.get().page().lastLoadedUrl)
    // A later tap on the running activity goes through onNewIntent and replaces the loaded page.
    controller.newIntent(Intent().putExtra(NotificationInbox.EXTRA_PAGE, "planning"))
    assertEquals("${TrustedSite.URL}?page=planning", controller.get().page().lastLoadedUrl)
    // A value that is not one of the app's pages changes nothing.
    controller.newIntent(Intent().putExtra(NotificationInbox.EXTRA_PAGE, "javascript:alert(1)"))
    assertEquals("${TrustedSite.URL}?page=planning", controller.get().page().lastLoadedUrl)
  }

  @Test fun pageReadsAndChangesSmsSettings() {
    // Granting notification posting keeps onCreate from asking, so the next recorded request is
    // the SMS one.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Senders set before a new owner is activated are dropped by activate, so they are set again
    // after it.
    activity.bridge().smsSetSenders("Bank-1")
    activity.bridge().smsActivate(9)
    // Drains the main looper so the request posted by smsActivate has been made.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf(Manifest.permission.RECEIVE_SMS), asked(activity))
    activity.bridge().smsSetSenders("Bank-1, 98300")
    activity.bridge().smsSetEnabled(false)
    val status = JSONObject(activity.bridge().smsStatus())
    // Status returns the senders text as stored, and receiveError reads false since nothing set
    // it.
    assertEquals(listOf(false, 9, "Bank-1, 98300", false), listOf("enabled", "owner", "senders", "receiveError").map(status::get))
    activity.bridge().smsSetOwner(4)
    activity.bridge().smsSetEnabled(true)
    // receiving splits the sender text into a set and reflects the later owner and enabled
    // changes.
    assertEquals(SmsSettings.Receiving(true, 4, setOf("Bank-1", "98300")), SmsSettings.receiving(activity))
  }
}
