package com.lantedor.android

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The start, outside the default test run: mvn -q test -Dtest=Launch prints what the screen shows. */
@RunWith(RobolectricTestRunner::class)
class Launch {
  @Test fun start() {
    val page = Robolectric.buildActivity(MainActivity::class.java).setup().get().page()
    println("WebView loaded: ${page.lastLoadedUrl}")
    println("Bridge LantedorAndroid registered: ${page.getJavascriptInterface("LantedorAndroid") != null}")
  }
}
