package com.lantedor.android

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

fun MainActivity.web() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
fun MainActivity.page(): ShadowWebView = shadowOf(web())
fun MainActivity.bridge() = page().getJavascriptInterface("LantedorAndroid") as MainActivity.Bridge

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test fun startShowsTheSiteWithTheBridge() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals(TrustedSite.URL, activity.page().lastLoadedUrl)
    assertTrue(activity.page().getJavascriptInterface("LantedorAndroid") is MainActivity.Bridge)
    assertTrue(activity.web().settings.javaScriptEnabled)
    assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).nextStartedActivity.action)
  }

  @Test fun onlyTrustedLinksStayInTheApp() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    fun follow(url: String) = activity.page().webViewClient.shouldOverrideUrlLoading(
      activity.web(),
      Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, method, _ ->
        if (method.name == "getUrl") Uri.parse(url) else null
      } as WebResourceRequest,
    )
    shadowOf(activity).clearNextStartedActivities()
    assertFalse(follow("https://app.trusted.example/debts"))
    assertNull(shadowOf(activity).nextStartedActivity)
    assertTrue(follow("https://app.trusted.example.evil.example/"))
    val outside = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, outside.action)
    assertEquals("https://app.trusted.example.evil.example/", outside.dataString)
  }

  @Test fun notificationTapOpensItsPage() {
    val tap = Intent().putExtra(NotificationInbox.EXTRA_PAGE, "debts")
    val controller = Robolectric.buildActivity(MainActivity::class.java, tap).setup()
    assertEquals("${TrustedSite.URL}?page=debts", controller.get().page().lastLoadedUrl)
    controller.newIntent(Intent().putExtra(NotificationInbox.EXTRA_PAGE, "planning"))
    assertEquals("${TrustedSite.URL}?page=planning", controller.get().page().lastLoadedUrl)
    // A value that is not one of the app's pages changes nothing.
    controller.newIntent(Intent().putExtra(NotificationInbox.EXTRA_PAGE, "javascript:alert(1)"))
    assertEquals("${TrustedSite.URL}?page=planning", controller.get().page().lastLoadedUrl)
  }
}
