/*
 * Robolectric tests that drive MainActivity through its game and panel WebViews, its buttons and
 * its status TextView, checking the status text, panel visibility and loaded URLs. The helpers
 * stand in for the browser. finishPage calls the activity's own WebViewClient. idle advances the
 * main looper's clock so delayed work runs. answer feeds a JSON result to the last
 * evaluateJavascript callback. bridgeCall invokes the registered SC1914_APP interface by
 * reflection. Each test starts with launch, and the game reader's answers must come in the order
 * its scripts were issued: first the header signature check, then the province bar read.
 */
package com.belvofen.sc1914auditor

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

  /**
   * Compared exactly against the game WebView's URL: the activity loads it at start, and Abrir
   * jogo loads it again when the page is off the game.
   */
  private val urlGame = "https://www.supremacy1914.com/play.php?L=5&bust=1&source=browser-phone"
  private val urlLogin = "https://panel.example/login/"
  private val urlBridge = "https://panel.example/sc1914-bridge-2"
  /**
   * Feeds the expected status line in the auto-read test; progress_pct 40.5 is shown there as
   * "40%" and 10 as "10%".
   */
  private val snapshot = """{"ok":true,"province_name":"Berlin","country_name":"Germany","relation":"own",""" +
    """"morale_percent":87,"construction":{"name":"Fort","time_left_str":"1h","progress_pct":40.5},""" +
    """"production":{"name":"Infantry","time_left_str":"2h","progress_pct":10}}"""

  /**
   * Assigned only by launch, so any test touching activity or views before launch fails with
   * UninitializedPropertyAccessException.
   */
  private lateinit var controller: ActivityController<MainActivity>
  private val activity get() = controller.get()
  /**
   * These getters look the view up again on each access, and the !! fails at once if the layout
   * lacks the id.
   */
  private val wvGame get() = activity.findViewById<WebView>(R.id.wvGame)!!
  private val wvPanel get() = activity.findViewById<WebView>(R.id.wvPanel)!!
  private val status get() = activity.findViewById<TextView>(R.id.tvStatus)!!.text.toString()

  private fun launch() {
    // setup() takes the activity through create, start, resume and visible, so its listeners and
    // WebView clients are installed.
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  }

  private fun click(id: Int) = activity.findViewById<Button>(id)!!.performClick()

  /**
   * No page is loaded; the activity's client is told the given URL finished, which is what its
   * page-based logic reacts to.
   */
  private fun finishPage(webView: WebView, url: String) =
    shadowOf(webView).webViewClient.onPageFinished(webView, url)

  /**
   * Moves the looper clock forward by ms, running delayed tasks whose time arrives; the reader's
   * first check needs 900 ms.
   */
  private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /**
   * Empty when nothing has been evaluated yet, which the auto-read test uses to show that no
   * script ran before 900 ms.
   */
  private fun lastScript(webView: WebView): String = shadowOf(webView).lastEvaluatedJavascript ?: ""

  /** Answers the last evaluated script as a WebView does: its JSON result as a JSON string literal. */
  private fun answer(webView: WebView, json: String) =
    shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(json))

  /** Calls the panel's SC1914_APP interface as the bridge page does. */
  private fun bridgeCall(method: String, json: String) {
    val bridge = shadowOf(wvPanel).getJavascriptInterface("SC1914_APP")
    // Reflection reaches the interface's String method without referencing its class; isAccessible
    // allows a non-public method.
    bridge.javaClass.getDeclaredMethod(method, String::class.java).apply { isAccessible = true }
      .invoke(bridge, json)
  }

  /** A game page finishes, its province bar shows a new header, and the reader reads it. */
  private fun autoRead(sig: String, result: String) {
    finishPage(wvGame, urlGame)
    // 900 ms lets the delayed header check run; the first answer returns its signature, and the
    // second answers the read script it starts.
    idle(900)
    answer(wvGame, """{"ok":true,"sig":"$sig"}""")
    answer(wvGame, result)
  }

  private fun sentReqId(): String {
    val script = lastScript(wvPanel)
    // The send script must call the bridge send function with the 'SC1914_AUDIT' type and carry
    // the snapshot's province.
    assertTrue(script.contains("SC1914_BRIDGE_SEND") && script.contains("'SC1914_AUDIT'"))
    assertTrue(script.contains("Berlin"))
    // The req_id is pulled from the script so tests can answer with a matching id; !! fails if the
    // script lacks one.
    return Regex("req_id: \"(req_[0-9_]+)\"").find(script)!!.groupValues[1]
  }

  @Test
  fun startOpensGameWithPanelHidden() {
    launch()
    assertEquals("Abrindo jogo...", status)
    assertEquals(urlGame, shadowOf(wvGame).lastLoadedUrl)
    assertEquals(View.GONE, wvPanel.visibility)
    assertNotNull(shadowOf(wvPanel).getJavascriptInterface("SC1914_APP"))
  }

  @Test
  fun openGameHidesPanelAndLoadsGameOnlyWhenOffSite() {
    launch()
    click(R.id.btnLogin)
    val inGame = "https://www.supremacy1914.com/game.php?gameID=1"
    wvGame.loadUrl(inGame)
    click(R.id.btnOpenGame)
    assertEquals(View.GONE, wvPanel.visibility)
    assertEquals(inGame, wvGame.url)

    wvGame.loadUrl("about:blank")
    click(R.id.btnOpenGame)
    assertEquals(urlGame, wvGame.url)
  }

  @Test
  fun loginOnWpAdminOpensBridgeHidden() {
    launch()
    click(R.id.btnLogin)
    assertEquals(View.VISIBLE, wvPanel.visibility)
    assertEquals(urlLogin, wvPanel.url)

    finishPage(wvPanel, urlLogin)
    assertEquals("Abrindo jogo...", status)
    assertEquals(urlLogin, wvPanel.url)

    // Only the finished wp-admin page moves the panel to the bridge and hides it; the finished
    // login page left the status unchanged.
    finishPage(wvPanel, "https://panel.example/wp-admin/")
    assertEquals("Login WP OK — armando bridge", status)
    assertEquals(urlBridge, wvPanel.url)
    assertEquals(View.GONE, wvPanel.visibility)
  }

  @Test
  fun bridgeArmsAndReportsState() {
    launch()
    click(R.id.btnBridge)
    assertEquals(View.VISIBLE, wvPanel.visibility)
    assertEquals(urlBridge, wvPanel.url)

    finishPage(wvPanel, urlBridge)
    assertTrue(lastScript(wvPanel).contains("window.SC1914_BRIDGE_READY === true"))
    bridgeCall("onBridgeState",
      """{"ok":false,"err":"not_ready","detail":"SC1914_BRIDGE_READY ainda false","status":0}""")
    // Failure status reads err, then status in brackets, then detail.
    assertEquals("Bridge não armou: not_ready [0] SC1914_BRIDGE_READY ainda false", status)

    // already on the bridge page: re-checks at once
    wvPanel.evaluateJavascript("marker", null)
    // The marker makes sure the arming script seen next came from this click, not from the earlier
    // page finish.
    click(R.id.btnBridge)
    assertTrue(lastScript(wvPanel).contains("window.SC1914_BRIDGE_READY === true"))
    bridgeCall("onBridgeState", """{"ok":true,"status":200,"mode":"direct_flag"}""")
    assertEquals("Bridge pronto.", status)
  }

  @Test
  fun autoReadReadsProvinceBarOnNewSignatureOnly() {
    launch()
    finishPage(wvGame, urlGame)
    // At 899 ms nothing has run; one more millisecond reaches 900 and fires the header check.
    idle(899)
    assertEquals("", lastScript(wvGame))
    idle(1)
    assertTrue(lastScript(wvGame).contains("sig: (name"))
    answer(wvGame, """{"ok":true,"sig":"Berlin|Germany|own"}""")
    // A new signature starts the province bar read, whose script carries the no_province_bar code.
    assertTrue(lastScript(wvGame).contains("no_province_bar"))
    answer(wvGame, snapshot)
    assertEquals("DOM OK — Berlin/Germany | rel:own | Moral 87% | C:Fort 1h (40%) | P:Infantry 2h (10%)", status)

    // a new header within 800 ms (wall clock) of the last read waits
    idle(650)
    answer(wvGame, """{"ok":true,"sig":"Paris|France|enemy"}""")
    assertTrue(lastScript(wvGame).contains("sig: (name"))

    // the same header again reads nothing
    Thread.sleep(800)
    // Each idle(650) lets the next header check run, whose signature is then answered.
    idle(650)
    answer(wvGame, """{"ok":true,"sig":"Berlin|Germany|own"}""")
    assertTrue(lastScript(wvGame).contains("sig: (name"))

    idle(650)
    answer(wvGame, """{"ok":true,"sig":"Paris|France|enemy"}""")
    answer(wvGame, """{"ok":false,"code":"no_province_bar"}""")
    assertEquals("DOM: falhou (no_province_bar) — abra uma província e tente de novo.", status)
    click(R.id.btnSend)
    // The failed read leaves nothing to send, although Berlin was read successfully earlier.
    assertTrue(status.startsWith("Sem snapshot."))

    Thread.sleep(800)
    idle(650)
    answer(wvGame, """{"ok":true,"sig":"Rome|Italy|enemy"}""")
    answer(wvGame, "not json")
    assertTrue(status.startsWith("DOM parse error: "))

    // After destroy no more checks are scheduled: 5 s of idling leaves the marker as the last
    // evaluated script.
    controller.destroy()
    wvGame.evaluateJavascript("marker", null)
    idle(5000)
    assertEquals("marker", lastScript(wvGame))
  }

  @Test
  fun sendQueuesUntilBridgeIsReadyThenSends() {
    launch()
    click(R.id.btnSend)
    assertEquals("Sem snapshot. Abra uma província (province bar) e aguarde o auto-leitor.", status)

    autoRead("Berlin|Germany|own", snapshot)
    click(R.id.btnSend)
    // Sending with a snapshot but no ready bridge queues the send, shows the panel and loads the
    // bridge page.
    assertEquals("Bridge não pronto — abrindo guia e conectando...", status)
    assertEquals(View.VISIBLE, wvPanel.visibility)
    assertEquals(urlBridge, wvPanel.url)
    // the bridge page is armed once it has finished loading, not before
    wvPanel.evaluateJavascript("marker", null)
    finishPage(wvPanel, urlBridge)
    assertTrue(lastScript(wvPanel).contains("window.SC1914_BRIDGE_READY === true"))

    // a failed arming frees Enviar: pressing it again re-queues and re-arms
    bridgeCall("onBridgeState", """{"ok":false,"err":"not_ready","status":0}""")
    wvPanel.evaluateJavascript("marker", null)
    click(R.id.btnSend)
    assertEquals("Bridge não pronto — abrindo guia e conectando...", status)
    assertTrue(lastScript(wvPanel).contains("window.SC1914_BRIDGE_READY === true"))

    // Once the bridge reports ready, the queued send goes out without another click.
    bridgeCall("onBridgeState", """{"ok":true,"status":200,"mode":"direct_flag"}""")
    val reqId = sentReqId()
    bridgeCall("onSendResult", """{"ok":true,"req_id":"req_other","status":200,"hash":"x"}""")
    // A result for another req_id is ignored, so the status still shows the pending send.
    assertEquals("Enviando para o Bridge...", status)
    bridgeCall("onSendResult", """{"ok":true,"req_id":"$reqId","status":200,"hash":"h1"}""")
    assertEquals("ENVIADO OK [200] h1", status)
  }

  @Test
  fun sendWithReadyBridgeReportsDupAndErrors() {
    launch()
    autoRead("Berlin|Germany|own", snapshot)
    click(R.id.btnBridge)
    finishPage(wvPanel, urlBridge)
    bridgeCall("onBridgeState", """{"ok":true,"status":200,"mode":"direct_flag"}""")

    click(R.id.btnSend)
    bridgeCall("onSendResult", """{"ok":true,"dup":true,"req_id":"${sentReqId()}","status":200,"hash":"h2"}""")
    assertEquals("ENVIADO OK (dup) [200] h2", status)

    click(R.id.btnSend)
    bridgeCall("onSendResult",
      """{"ok":false,"req_id":"${sentReqId()}","err":"http_error","detail":"boom","status":500}""")
    // Error status reads err, then status in brackets, then detail; a dup success adds "(dup)"
    // before the status.
    assertEquals("ERRO: http_error [500] boom", status)
  }
}
