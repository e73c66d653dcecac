package com.belvofen.sc1914auditor

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

  private val urlGame = "https://www.supremacy1914.com/play.php?L=5&bust=1&source=browser-phone"

  @Test
  fun startOpensGameWithPanelHidden() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val wvPanel = activity.findViewById<WebView>(R.id.wvPanel)

    assertEquals("Abrindo jogo...", activity.findViewById<TextView>(R.id.tvStatus).text.toString())
    assertEquals(urlGame, shadowOf(activity.findViewById<WebView>(R.id.wvGame)).lastLoadedUrl)
    assertEquals(View.GONE, wvPanel.visibility)
    assertNotNull(shadowOf(wvPanel).getJavascriptInterface("SC1914_APP"))
  }
}
