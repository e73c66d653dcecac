/*
 * Hosts two WebViews in one activity: one runs the game page and is polled for its province bar,
 * and the other shows a login page and then a bridge page that forwards audit snapshots. After
 * each finished game page load, a main-looper loop compares a short header signature every 650 ms.
 * When the signature changes, it runs a larger script that turns the province bar into a JSON
 * snapshot kept in lastSnapshot. Pressing Send hands that snapshot to the panel WebView, or queues
 * it and opens and probes the bridge page first if the bridge has not reported ready. Replies come
 * back through the SC1914_APP JavaScript interface, which updates bridgeReady, drains the queue
 * and clears the sending and arming flags.
 */
package com.belvofen.sc1914auditor

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

  /**
   * URL_BRIDGE_PAGE also serves as a case-insensitive URL prefix in openBridgePanel and in the
   * panel's onPageFinished, where it tells whether the bridge page is already loaded.
   */
  companion object {
    // Ajuste seus hosts aqui
    private const val URL_WP_LOGIN = "https://panel.example/login/"
    private const val URL_BRIDGE_PAGE = "https://panel.example/sc1914-bridge-2"

    // Boot do jogo
    private const val URL_GAME =
      "https://www.supremacy1914.com/play.php?L=5&bust=1&source=browser-phone"
  }

  /**
   * Tells the panel's onPageFinished what the current load means: in LOGIN it promotes a wp-admin
   * landing to the bridge page, and in BRIDGE it probes the bridge.
   */
  private enum class PanelMode { NONE, LOGIN, BRIDGE }

  private lateinit var wvGame: WebView
  private lateinit var wvPanel: WebView
  private lateinit var tvStatus: TextView

  private var panelMode = PanelMode.NONE

  /**
   * Set by sendViaBridge and cleared only by onSendResult, or by onBridgeState when it drops a
   * queued send, so further Send presses are ignored while one is queued or in flight.
   */
  private val sending = AtomicBoolean(false)
  /**
   * Set when a probe script is injected and cleared in onBridgeState's finally block, so no new
   * probe is injected until a state report has arrived.
   */
  private val arming = AtomicBoolean(false)

  /**
   * The last successful province bar parse; it is reset to null after a failed read, and
   * sendViaBridge refuses to send while it is null.
   */
  private var lastSnapshot: JSONObject? = null
  /**
   * Copied from the ok field of each bridge state report and set to false on a parse error;
   * decides whether Send goes out at once or is queued.
   */
  private var bridgeReady: Boolean = false

  /**
   * Holds at most one pending send while the bridge is being armed; a newer press cannot overwrite
   * it because sending stays set until the queue is drained or dropped.
   */
  private var queuedSnapshotJson: String? = null
  private var queuedJpegDataUrl: String? = null
  /**
   * Id of the send in flight; a reply whose non-blank req_id differs from it is ignored, and any
   * accepted reply clears it.
   */
  private var pendingReqId: String? = null

  // =============================
  // AUTO-READ: detectar clique por troca real do header da province_bar
  // =============================
  private val autoReadEnabled: Boolean = true

  // Polling rápido e seguro (assinatura é leve)
  private val autoReadMs: Long = 650L

  // Evitar leitura dupla do mesmo head por variações mínimas
  private var lastAutoProvinceSig: String? = null
  /**
   * Time of the last triggered full read; together with minReadGapMs it spaces reads at least 800
   * ms apart, so after a read at t=500 a change seen at t=1000 waits for a tick at t>=1300.
   */
  private var lastAutoReadAt: Long = 0L
  private val minReadGapMs: Long = 800L

  /**
   * True from the moment a full read is triggered until 600 ms later; a change seen in that window
   * is skipped and not recorded, so a later tick still sees it as new.
   */
  private val autoReading = AtomicBoolean(false)
  /**
   * Bound to the main looper, so polling ticks, their evaluateJavascript calls and the status
   * updates all run on the UI thread.
   */
  private val autoReadHandler by lazy { Handler(Looper.getMainLooper()) }

  /**
   * One polling tick: it starts an asynchronous signature check and always reschedules itself, so
   * the loop keeps running whether or not the page currently shows a province bar.
   */
  private val autoReadRunnable = object : Runnable {
    override fun run() {
      if (!autoReadEnabled) return
      if (!::wvGame.isInitialized) return

      // A null signature means no province bar or no province name yet, and the tick does nothing
      // further.
      checkProvinceBarSignature { sig ->
        if (sig == null) return@checkProvinceBarSignature

        val now = System.currentTimeMillis()
        // The first signature after launch counts as a change because lastAutoProvinceSig starts
        // null, while reopening the same province gives the same name|country|relation string and
        // triggers nothing.
        val sigChanged = (lastAutoProvinceSig == null || lastAutoProvinceSig != sig)
        val gapOk = (now - lastAutoReadAt) >= minReadGapMs

        if (sigChanged && gapOk) {
          // getAndSet tests and claims the flag in one step, so two replies arriving close
          // together cannot both trigger a read.
          if (!autoReading.getAndSet(true)) {
            lastAutoProvinceSig = sig
            lastAutoReadAt = now

            // Dispara o fetch/parse da province_bar
            readProvinceBarDom()

            // Libera leitura automática depois de um curto cooldown
            autoReadHandler.postDelayed({ autoReading.set(false) }, 600L)
          }
        }
      }

      // Rescheduled outside the callback, so the next tick is queued before this tick's script has
      // replied, and a slow reply may land after the next check has started.
      autoReadHandler.postDelayed(this, autoReadMs)
    }
  }

  private fun startAutoReadLoop() {
    // Removing any pending tick before posting keeps a single loop alive when several page loads
    // finish in a row.
    autoReadHandler.removeCallbacks(autoReadRunnable)
    autoReadHandler.postDelayed(autoReadRunnable, 900L) // pequeno atraso pra página “assentar”
  }

  private fun stopAutoReadLoop() {
    // Called from onDestroy so that no further ticks run against the destroyed WebViews.
    autoReadHandler.removeCallbacks(autoReadRunnable)
  }

  /**
   * Lê uma assinatura leve do HEADER atual da province_bar.
   * Quando o jogador clica numa província, esse header muda → dispara leitura completa.
   */
  private fun checkProvinceBarSignature(cb: (String?) -> Unit) {
    // The script reads the document inside the iframe with id ifm when it is reachable, otherwise
    // the top document, and returns JSON text with ok false when the bar or the province name is
    // missing.
    val js = """
(function(){
  try{
    function q(sel, root){ try { return (root||document).querySelector(sel); } catch(e){ return null; } }
    function t(el){ return el ? (el.textContent||'').trim() : ''; }

    var ifm = document.getElementById('ifm');
    var doc = document;
    if(ifm && ifm.contentWindow && ifm.contentWindow.document){ doc = ifm.contentWindow.document; }

    var pb = doc.getElementById('province_bar');
    if(!pb) return JSON.stringify({ok:false});

    var name = t(q('.header .name', pb)) || t(q('.header .province_name', pb));
    var country = t(q('.header .country_name', pb)) || t(q('.header .country', pb));
    var header = q('.header', pb);
    var rel = header ? (header.getAttribute('data-relation')||'') : '';

    if(!name) return JSON.stringify({ok:false});

    return JSON.stringify({ok:true, sig: (name + '|' + country + '|' + rel)});
  }catch(e){
    return JSON.stringify({ok:false});
  }
})();
""".trimIndent()

    // evaluateJavascript passes the script's return value JSON-encoded, so the returned string
    // arrives wrapped in quotes with its inner quotes and backslashes escaped.
    wvGame.evaluateJavascript(js) { raw ->
      try {
        // Strips the outer quotes and undoes both escapes, so "{\"ok\":false}" becomes
        // {"ok":false}; a null reply becomes an empty string, which JSONObject rejects, and the
        // catch then reports null.
        val cleaned = raw?.trim()
          ?.removePrefix("\"")
          ?.removeSuffix("\"")
          ?.replace("\\\\", "\\")
          ?.replace("\\\"", "\"")
          ?: ""

        val o = JSONObject(cleaned)
        if (!o.optBoolean("ok", false)) return@evaluateJavascript cb(null)
        // The null fallback makes a reply with ok true but no sig field count as no signature.
        cb(o.optString("sig", null))
      } catch (_: Exception) {
        cb(null)
      }
    }
  }

  // =============================
  // LIFECYCLE
  // =============================
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The order here matters: views are bound first, cookies are allowed on both WebViews, and the
    // clients are installed before any page loads.
    setContentView(R.layout.activity_main)

    wvGame = findViewById(R.id.wvGame)
    wvPanel = findViewById(R.id.wvPanel)
    tvStatus = findViewById(R.id.tvStatus)

    val btnLogin = findViewById<Button>(R.id.btnLogin)
    val btnBridge = findViewById<Button>(R.id.btnBridge)
    val btnOpenGame = findViewById<Button>(R.id.btnOpenGame)
    val btnSend = findViewById<Button>(R.id.btnSend)

    // Cookies: importante pro login persistir
    CookieManager.getInstance().setAcceptCookie(true)
    // Third-party cookies are enabled per WebView, so embedded frames in either page can keep
    // their sessions.
    CookieManager.getInstance().setAcceptThirdPartyCookies(wvGame, true)
    CookieManager.getInstance().setAcceptThirdPartyCookies(wvPanel, true)

    // The SC1914_APP interface is registered right after setup, before anything loads into the
    // panel, so every panel page loaded later can call it.
    setupWebViewGame()
    setupWebViewPanel()

    // Bridge via JS interface
    wvPanel.addJavascriptInterface(AppJsBridge(), "SC1914_APP")

    // Debug remoto dos WebViews
    WebView.setWebContentsDebuggingEnabled(true)

    // Login shows the panel on the login page, Bridge shows the bridge page and probes it, and
    // Open Game hides the panel.
    btnLogin.setOnClickListener { openLoginPanel() }
    btnBridge.setOnClickListener { openBridgePanel(show = true) }
    btnOpenGame.setOnClickListener { openGameTab() }

    btnSend.setOnClickListener { sendViaBridge() }

    // Loading the game here starts the chain, because the game's onPageFinished is what starts the
    // auto-read loop.
    openGameTab()
  }

  override fun onDestroy() {
    // The loop is stopped before super.onDestroy so that no tick is pending once the activity is
    // torn down.
    stopAutoReadLoop()
    super.onDestroy()
  }

  // =============================
  // UI helpers
  // =============================
  private fun setStatus(msg: String) { tvStatus.text = msg }

  private fun setupWebViewGame() {
    val s: WebSettings = wvGame.settings
    // Enables JavaScript and DOM storage for the game page, allows media to play without a user
    // gesture, and allows mixed content in compatibility mode.
    s.javaScriptEnabled = true
    s.domStorageEnabled = true
    s.databaseEnabled = true
    s.allowFileAccess = false
    s.allowContentAccess = true
    s.cacheMode = WebSettings.LOAD_DEFAULT
    s.useWideViewPort = true
    s.loadWithOverviewMode = true
    s.builtInZoomControls = true
    s.displayZoomControls = false
    s.mediaPlaybackRequiresUserGesture = false
    s.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

    // Remove o marcador "wv" do UA
    s.userAgentString = s.userAgentString.replace("wv", "", ignoreCase = true)

    // onPageFinished runs for every finished load, including reloads; each time it flushes cookies
    // to storage and restarts the polling loop from a 900 ms delay.
    wvGame.webChromeClient = WebChromeClient()
    wvGame.webViewClient = object : WebViewClient() {
      override fun onPageFinished(view: WebView?, url: String?) {
        CookieManager.getInstance().flush()
        // A cada página carregada, rearmar auto-leitura
        startAutoReadLoop()
      }
    }
  }

  private fun setupWebViewPanel() {
    val s: WebSettings = wvPanel.settings
    // Same settings as the game WebView, except that the media gesture setting is left at its
    // default.
    s.javaScriptEnabled = true
    s.domStorageEnabled = true
    s.databaseEnabled = true
    s.allowFileAccess = false
    s.allowContentAccess = true
    s.cacheMode = WebSettings.LOAD_DEFAULT
    s.useWideViewPort = true
    s.loadWithOverviewMode = true
    s.builtInZoomControls = true
    s.displayZoomControls = false
    s.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
    s.userAgentString = s.userAgentString.replace("wv", "", ignoreCase = true)

    wvPanel.webChromeClient = WebChromeClient()
    wvPanel.webViewClient = object : WebViewClient() {
      override fun onPageFinished(view: WebView?, url: String?) {
        CookieManager.getInstance().flush()

        // Se o usuário terminou login WP, abre a página do bridge e arma automaticamente
        val u = url ?: ""
        // In LOGIN mode, reaching any URL that contains /wp-admin or wp-admin/, such as a redirect
        // to .../wp-admin/profile.php, counts as a finished login and loads the bridge page with
        // the panel hidden.
        if (panelMode == PanelMode.LOGIN) {
          // heurística simples: chegou numa URL do wp-admin
          if (u.contains("/wp-admin", true) || u.contains("wp-admin/", true)) {
            setStatus("Login WP OK — armando bridge")
            openBridgePanel(show = false) // abre “em background”
            return
          }
        }

        // Se estiver no bridge, garante que a API já expôs flags
        if (panelMode == PanelMode.BRIDGE && u.startsWith(URL_BRIDGE_PAGE, true)) {
          // A probe runs only in BRIDGE mode and only for URLs that start with the bridge address,
          // so loads of other pages do not arm the bridge.
          checkBridgeArmedAsync()
        }
      }
    }
  }

  private fun openGameTab() {
    // The panel is hidden and its mode reset; the game reloads only if its WebView has no URL or
    // one outside the game's host, so going back from the panel keeps the current session.
    panelMode = PanelMode.NONE
    wvPanel.visibility = android.view.View.GONE
    if (wvGame.url.isNullOrBlank() || !wvGame.url!!.contains("supremacy1914.com", true)) {
      setStatus("Abrindo jogo...")
      wvGame.loadUrl(URL_GAME)
    }
  }

  private fun openLoginPanel() {
    panelMode = PanelMode.LOGIN
    wvPanel.visibility = android.view.View.VISIBLE
    wvPanel.loadUrl(URL_WP_LOGIN)
  }

  private fun openBridgePanel(show: Boolean) {
    // If the bridge page is already loaded, it is probed at once without a reload; otherwise the
    // load ends in onPageFinished, which probes it. show=false keeps the panel hidden.
    panelMode = PanelMode.BRIDGE
    wvPanel.visibility = if (show) android.view.View.VISIBLE else android.view.View.GONE
    if ((wvPanel.url ?: "").startsWith(URL_BRIDGE_PAGE, true)) {
      checkBridgeArmedAsync()
      return
    }
    wvPanel.loadUrl(URL_BRIDGE_PAGE)
  }

  // =============================
  // BRIDGE ARMING ("API funcional")
  // =============================
  private fun checkBridgeArmedAsync() {
    // Returns at once while a probe is outstanding. The script reports ready right away if the
    // flag is already set. Otherwise it installs a message listener once per page, guarded by
    // __SC1914_APP_HOOKED, posts a ping, and 400 ms later reports ready or not_ready from the
    // flag. One probe can therefore produce two reports.
    if (arming.getAndSet(true)) return

    // A página bridge deve tornar disponível
    // window.SC1914_BRIDGE_READY === true e window.SC1914_BRIDGE_SEND(...)
    //
    // Aqui, a gente confirma por 2 canais:
    //  - evento postMessage SC1914_READY da mesma origem
    //  - flag SC1914_BRIDGE_READY exposta no wvPanel
    val js = """
(function(){
  try{
    if (window.SC1914_BRIDGE_READY === true) {
      SC1914_APP.onBridgeState(JSON.stringify({ ok:true, status:200, mode:'direct_flag' }));
      return;
    }

    if(!window.__SC1914_APP_HOOKED){
      window.__SC1914_APP_HOOKED = true;

      window.addEventListener('message', function(ev){
        try{
          if(!ev || !ev.data) return;
          if(ev.origin !== location.origin) return;

          var d = ev.data || {};
          if(d.type === 'SC1914_READY'){
            SC1914_APP.onBridgeState(JSON.stringify({ ok:true, status:200, mode:'postmessage_ready' }));
          }
          if(d.type === 'SC1914_RESULT'){
            SC1914_APP.onSendResult(JSON.stringify(d));
          }
        }catch(e){}
      });
    }

    try { window.postMessage({ type:'SC1914_PING' }, location.origin); } catch(e){}

    setTimeout(function(){
      try{
        if (window.SC1914_BRIDGE_READY === true) {
          SC1914_APP.onBridgeState(JSON.stringify({ ok:true, status:200, mode:'delayed_flag' }));
        } else {
          SC1914_APP.onBridgeState(JSON.stringify({ ok:false, err:'not_ready', detail:'SC1914_BRIDGE_READY ainda false', status:0 }));
        }
      }catch(e){}
    }, 400);

  }catch(e){
    SC1914_APP.onBridgeState(JSON.stringify({ ok:false, err:'exception', detail:String(e), status:0 }));
  }
})();
""".trimIndent()

    // There is no result callback here; the results arrive only through SC1914_APP calls made by
    // the page.
    wvPanel.evaluateJavascript(js, null)
  }

  // =============================
  // SEND (AUDITORIA) via Bridge
  // =============================
  private fun sendViaBridge() {
    val snap = lastSnapshot
    // The snapshot is checked before the flag is taken, so a press without a snapshot does not
    // lock Send.
    if (snap == null) {
      setStatus("Sem snapshot. Abra uma província (province bar) e aguarde o auto-leitor.")
      return
    }

    if (sending.getAndSet(true)) return

    // Serialized at press time, so an auto-read that replaces lastSnapshot afterwards does not
    // change what is sent or queued.
    val snapshotJson = snap.toString()

    // Se bridge não está pronto, enfileira e arma (abre painel do bridge)
    if (!bridgeReady) {
      queuedSnapshotJson = snapshotJson
      queuedJpegDataUrl = null
      setStatus("Bridge não pronto — abrindo guia e conectando...")
      openBridgePanel(show = true)
      return
    }

    // Se pronto, envia direto
    sendNow(snapshotJson, null)
  }

  private fun sendNow(snapshotJson: String, jpegDataUrl: String?) {
    // Produces an id like req_<millis>_<n>, where n has six digits because the range
    // 100000..999999 is inclusive.
    val reqId = "req_" + System.currentTimeMillis() + "_" + (100000..999999).random()
    pendingReqId = reqId

    // Muito importante: JSON deve virar **string JS**. JSONObject.quote garante escape correto.
    val snapJsStr = JSONObject.quote(snapshotJson)
    // JSONObject.quote turns the JSON text into a JavaScript string literal that the script parses
    // back with JSON.parse; with no image, the literal null is inserted.
    val jpegJsStr = if (jpegDataUrl != null) JSONObject.quote(jpegDataUrl) else "null"

    // Envia via window.SC1914_BRIDGE_SEND(payload) (Promise);
    // se a API não existir, responde erro bridge_api_missing
    val payloadJs = """
          (function(){
            try{
              if (window.SC1914_BRIDGE_READY !== true || typeof window.SC1914_BRIDGE_SEND !== 'function') {
                SC1914_APP.onSendResult(JSON.stringify({
                  ok:false, type:'SC1914_RESULT', req_id:${JSONObject.quote(reqId)},
                  err:'bridge_api_missing',
                  detail:'SC1914_BRIDGE_SEND/READY não disponível',
                  status:0
                }));
                return;
              }

              var snapshot = JSON.parse($snapJsStr);
              var jpeg = $jpegJsStr;

              window.SC1914_BRIDGE_SEND({
                type: 'SC1914_AUDIT',
                req_id: ${JSONObject.quote(reqId)},
                snapshot: snapshot,
                jpegBase64: jpeg
              }).then(function(out){
                var res = out || {};
                res.type = 'SC1914_RESULT';
                res.req_id = ${JSONObject.quote(reqId)};
                if (res.ok !== true) res.ok = false;
                SC1914_APP.onSendResult(JSON.stringify(res));
              }).catch(function(e){
                SC1914_APP.onSendResult(JSON.stringify({
                  ok:false, type:'SC1914_RESULT', req_id:${JSONObject.quote(reqId)},
                  err:'send_exception', detail:String(e), status:0
                }));
              });

            }catch(e){
              SC1914_APP.onSendResult(JSON.stringify({
                ok:false, type:'SC1914_RESULT', req_id:${JSONObject.quote(reqId)},
                err:'send_exception', detail:String(e), status:0
              }));
            }
          })();
        """.trimIndent()

    // The script first checks the ready flag and the send function, and reports bridge_api_missing
    // if either is missing. It tags the promise result with its type and req_id, forces any ok
    // other than true to false, and reports exceptions as send_exception, all through
    // onSendResult.
    setStatus("Enviando para o Bridge...")
    wvPanel.evaluateJavascript(payloadJs, null)
  }

  // =============================
  // DOM READER (province_bar)
  // =============================
  private fun readProvinceBarDom() {
    // The status is set before the asynchronous script runs, so it stays on screen until the
    // callback replaces it.
    setStatus("Lendo DOM da province bar...")

    // The script prefers the iframe ifm, then the first iframe whose src contains play.php,
    // gameID= or gameId=, then the top document. Icon keys are taken from file names:
    // .../farm_s2.png gives farm, and otherwise the base name of a png, jpg, jpeg or webp file is
    // used. Levels come from lvl_<n> in a use element's href, and a style width of 42.5% gives
    // 42.5. Game and user ids come from the iframe src and stay null when the top document is
    // used.
    val js = """
(function(){
  function qsel(root, sel){ try { return root.querySelector(sel); } catch(e){ return null; } }
  function qselAll(root, sel){ try { return Array.prototype.slice.call(root.querySelectorAll(sel)); } catch(e){ return []; } }
  function text(el){ return el ? (el.textContent || '').trim() : ''; }
  function attr(el, a){ try{ return el ? (el.getAttribute(a) || '') : ''; }catch(e){ return ''; } }
  function bgUrl(el){
    if(!el) return '';
    var s = el.getAttribute('style') || '';
    var m = s.match(/url\(["']?([^"')]+)["']?\)/i);
    return m ? m[1] : '';
  }
  function absUrl(doc, url){
    try{
      if(!url) return '';
      if(/^https?:\/\//i.test(url)) return url;
      if(url.startsWith('//')) return (doc.location.protocol + url);
      if(url.startsWith('/')) return (doc.location.origin + url);
      var base = doc.location.origin + doc.location.pathname;
      base = base.replace(/\/[^\/]*$/, '/');
      return new URL(url, base).toString();
    }catch(e){ return url || ''; }
  }
  function keyFromImageUrl(url){
    if(!url) return '';
    var m = url.match(/\/([^\/\?]+?)_s\d+\.png/i);
    if(m) return m[1];
    var m2 = url.match(/\/([^\/\?]+)\.(png|jpg|jpeg|webp)/i);
    return m2 ? m2[1] : '';
  }
  function parseLevelFromUse(el){
    if(!el) return null;
    var use = el.querySelector('use');
    if(!use) return null;
    var href = use.getAttribute('xlink:href') || use.getAttribute('href') || '';
    var m = href.match(/lvl_(\d+)/i);
    return m ? parseInt(m[1],10) : null;
  }
  function parsePctFromStyleWidth(el){
    if(!el) return null;
    var s = el.getAttribute('style') || '';
    var m = s.match(/width\s*:\s*([0-9.]+)\s*%/i);
    return m ? parseFloat(m[1]) : null;
  }
  function pickNameFromSection(section){
    if(!section) return '';
    var t = '';
    t = text(qsel(section, '.item_name')) || text(qsel(section, '.name')) || text(qsel(section, '.title'));
    if(t) return t;
    var img = qsel(section, '.upgrade_image') || qsel(section, '.unit_image') || qsel(section, 'img');
    t = attr(img,'title') || attr(img,'alt') || attr(img,'aria-label');
    if(t) return t;
    t = attr(section,'data-tooltip') || attr(section,'title');
    return t || '';
  }
  function findGameIframe(){
    var ifm = document.getElementById('ifm');
    if(ifm) return ifm;
    var c = qselAll(document,'iframe');
    for(var i=0;i<c.length;i++){
      var src = c[i].src||'';
      if(src.indexOf('play.php')>=0 || src.indexOf('gameID=')>=0 || src.indexOf('gameId=')>=0) return c[i];
    }
    return null;
  }
  function getIframePack(){
    var ifm = findGameIframe();
    if(ifm && ifm.contentWindow && ifm.contentWindow.document){
      return { doc: ifm.contentWindow.document, src: ifm.src || '' };
    }
    return { doc: document, src: '' };
  }
  function getQ(url, k){
    try{ var u = new URL(url); return u.searchParams.get(k) || ''; }catch(e){ return ''; }
  }

  var pack = getIframePack();
  var doc = pack.doc;
  var ifSrc = pack.src || '';

  var pb = doc.getElementById('province_bar');
  if(!pb){
    return JSON.stringify({ok:false, code:'no_province_bar'});
  }

  var header = qsel(pb, '.header');
  var relation = header ? attr(header, 'data-relation') : '';

  var provinceName = text(qsel(pb, '.header .name')) || text(qsel(pb, '.header .province_name')) || null;
  var countryName  = text(qsel(pb, '.header .country_name')) || text(qsel(pb, '.header .country')) || null;

  var moraleVal = text(qsel(pb, '.morale_value'));
  var moralePercent = null;
  var mm = moraleVal.match(/(\d+)\s*%/);
  if(mm) moralePercent = parseInt(mm[1],10);

  var moraleFillerPct = null;
  var moraleFiller = qsel(pb, '.morale_bar .filler');
  moraleFillerPct = parsePctFromStyleWidth(moraleFiller);

  var moraleTrendKey = null;
  var trend = qsel(pb, '.morale_trend .no_shrink');
  var trendUrl = bgUrl(trend);
  if(trendUrl){
    var absTrend = absUrl(doc, trendUrl);
    moraleTrendKey = keyFromImageUrl(absTrend) || absTrend;
  }

  var cSec = qsel(pb, '.construction') || qsel(pb, '#construction') || null;
  var cImg = cSec ? (qsel(cSec, '.upgrade_image') || qsel(cSec, '.item_image') || null) : null;
  var cUrl = bgUrl(cImg);
  var cAbs = cUrl ? absUrl(doc, cUrl) : '';
  var cKey = keyFromImageUrl(cAbs) || null;
  var cName = pickNameFromSection(cSec) || null;
  var cLvl = parseLevelFromUse(cSec ? qsel(cSec, '.level') : null);
  var cTime = text(cSec ? qsel(cSec, '.item_status .time') : null) || null;
  var cProg = cSec ? qsel(cSec, '.horizontal_progressbar .progress') : null;
  var cProgPct = parsePctFromStyleWidth(cProg);
  var cPb = cSec ? qsel(cSec, '.horizontal_progressbar') : null;
  var cProgLevel = cPb ? parseInt(attr(cPb,'data-progress-level') || '0',10) : null;

  var pSec = qsel(pb, '.production') || qsel(pb, '#production') || null;
  var pImg = pSec ? (qsel(pSec, '.unit_image') || qsel(pSec, '.item_image') || null) : null;
  var pUrl = bgUrl(pImg);
  var pAbs = pUrl ? absUrl(doc, pUrl) : '';
  var pKey = keyFromImageUrl(pAbs) || null;
  var pName = pickNameFromSection(pSec) || null;
  var pTime = text(pSec ? qsel(pSec, '.item_status .time') : null) || null;
  var pProg = pSec ? qsel(pSec, '.horizontal_progressbar .progress') : null;
  var pProgPct = parsePctFromStyleWidth(pProg);
  var pPb = pSec ? qsel(pSec, '.horizontal_progressbar') : null;
  var pProgLevel = pPb ? parseInt(attr(pPb,'data-progress-level') || '0',10) : null;

  var resources = [];
  var resWrap = qsel(pb, '.top .info_group.resources');
  if(resWrap){
    var entries = qselAll(resWrap, '.top_info_entry');
    for(var i=0;i<entries.length;i++){
      var e = entries[i];
      var rImg = qsel(e, '.resource_image');
      var rUrl = bgUrl(rImg);
      var rAbs = rUrl ? absUrl(doc, rUrl) : '';
      var rKey = keyFromImageUrl(rAbs) || null;
      var amt = text(qsel(e, '.resource_amount')) || null;
      resources.push({ key:rKey, amount_str:amt, icon_url:rAbs || null });
    }
  }

  var spyPoints = null;
  var spyVal = text(qsel(pb, '.top .info_group.points .text_value'));
  if(spyVal && spyVal.match(/^\d+$/)) spyPoints = parseInt(spyVal,10);

  var upgrades = [];
  var upWrap = qsel(pb, '.upgrades');
  if(upWrap){
    var items = qselAll(upWrap, '.item_icon_wrapper .unit_and_building_icon.building');
    for(var j=0;j<items.length;j++){
      var it = items[j];
      var img = qsel(it, '.upgrade_image');
      var uUrl = bgUrl(img);
      var uAbs = uUrl ? absUrl(doc, uUrl) : '';
      var uKey = keyFromImageUrl(uAbs) || null;
      var uName = pickNameFromSection(it) || null;
      var lvl = parseLevelFromUse(qsel(it, '.level'));
      var hpProg = qsel(it, '.health .horizontal_progressbar .progress');
      var hpPct = parsePctFromStyleWidth(hpProg);
      var hpBar = qsel(it, '.health .horizontal_progressbar');
      var hpLevel = hpBar ? parseInt(attr(hpBar,'data-progress-level') || '0',10) : null;

      upgrades.push({
        key: uKey,
        name: uName,
        level: lvl,
        health_pct: hpPct,
        progress_level: hpLevel,
        icon_url: uAbs || null
      });
    }
  }

  var gameID = getQ(ifSrc, 'gameID') || getQ(ifSrc, 'gameId') || '';
  var userID = getQ(ifSrc, 'userID') || getQ(ifSrc, 'uid') || '';

  var out = {
    ok:true,
    game_id: gameID ? parseInt(gameID,10) : null,
    s1914_user_id: userID ? parseInt(userID,10) : null,
    relation: relation || null,
    province_name: provinceName,
    country_name: countryName,
    morale_percent: moralePercent,
    morale_filler_pct: moraleFillerPct,
    morale_trend_key: moraleTrendKey,
    resources: resources,
    spy_points: spyPoints,
    construction: {
      key: cKey,
      name: cName,
      level: cLvl,
      time_left_str: cTime,
      progress_pct: cProgPct,
      progress_level: cProgLevel,
      icon_url: cAbs || null
    },
    production: {
      key: pKey,
      name: pName,
      time_left_str: pTime,
      progress_pct: pProgPct,
      progress_level: pProgLevel,
      icon_url: pAbs || null
    },
    upgrades: upgrades,
    ts: Date.now(),
    iso: (new Date()).toISOString()
  };

  return JSON.stringify(out);
})();
""".trimIndent()

    // Uses the same unwrapping as the signature check; raw!! makes a null reply throw, and the
    // catch below then clears the snapshot.
    wvGame.evaluateJavascript(js) { raw ->
      try {
        val cleaned = raw!!.trim()
          .removePrefix("\"")
          .removeSuffix("\"")
          .replace("\\\\", "\\")
          .replace("\\\"", "\"")

        val o = JSONObject(cleaned)
        // On failure the snapshot is cleared, so Send cannot forward data from a province that is
        // no longer shown.
        if (!o.optBoolean("ok", false)) {
          setStatus("DOM: falhou (${o.optString("code")}) — abra uma província e tente de novo.")
          lastSnapshot = null
          return@evaluateJavascript
        }

        lastSnapshot = o

        // A JSON null comes back from opt as JSONObject.NULL, not as a String, so the cast fails
        // and the field shows as —.
        val prov = o.opt("province_name") as? String ?: "—"
        val ctry = o.opt("country_name") as? String ?: "—"
        val rel = o.opt("relation") as? String ?: "—"
        // Shows -1 when morale_percent is missing or null.
        val moral = o.optInt("morale_percent", -1)

        val c = o.optJSONObject("construction")
        val p = o.optJSONObject("production")
        val cName = c?.opt("name") as? String ?: c?.opt("key") as? String ?: "—"
        val cTime = c?.opt("time_left_str") as? String ?: "—"
        // -1.0 marks a missing progress value, which the status line shows as —; a value of 37.8
        // shows as 37% because toInt truncates.
        val cPct = c?.optDouble("progress_pct", -1.0) ?: -1.0
        val pName = p?.opt("name") as? String ?: p?.opt("key") as? String ?: "—"
        val pTime = p?.opt("time_left_str") as? String ?: "—"
        val pPct = p?.optDouble("progress_pct", -1.0) ?: -1.0

        setStatus(
          "DOM OK — $prov/$ctry | rel:$rel | Moral $moral% | " +
          "C:$cName $cTime (${if (cPct >= 0) "${cPct.toInt()}%" else "—"}) | " +
          "P:$pName $pTime (${if (pPct >= 0) "${pPct.toInt()}%" else "—"})"
        )

      } catch (e: Exception) {
        lastSnapshot = null
        setStatus("DOM parse error: ${e.message}")
      }
    }
  }

  // =============================
  // JS BRIDGE (callbacks do panel)
  // =============================
  private inner class AppJsBridge {

    /**
     * The WebView calls these methods on a background thread, so each one moves its work onto the
     * UI thread with runOnUiThread before it touches activity state.
     */
    @JavascriptInterface
    fun onBridgeState(json: String?) {
      runOnUiThread {
        try {
          val o = JSONObject((json ?: "{}").trim())
          val req = o.optString("req_id", "")

          // Só aceita se pertence ao request atual (evita race)
          if (pendingReqId != null && req.isNotBlank() && req != pendingReqId) return@runOnUiThread
          // Probe reports carry no req_id, so they always pass the filter above, and accepting one
          // still clears pendingReqId.
          pendingReqId = null

          val ok = o.optBoolean("ok", false)
          // bridgeReady follows the latest report, so a delayed not_ready that arrives after a
          // ready report turns it off again.
          bridgeReady = ok

          if (!ok) {
            val err = o.optString("err", "unknown")
            val st = o.optInt("status", 0)
            val det = o.optString("detail", "")
            setStatus("Bridge não armou: $err [$st] $det".trim())
            return@runOnUiThread
          }

          setStatus("Bridge pronto.")

          // Se tem envio enfileirado, manda agora
          val snapJson = queuedSnapshotJson
          // A queued send is drained only on a ready report, and the queue is cleared before
          // sendNow runs.
          if (snapJson != null) {
            val jpegDataUrl = queuedJpegDataUrl
            queuedSnapshotJson = null
            queuedJpegDataUrl = null
            sendNow(snapJson, jpegDataUrl)
          }

        } catch (e: Exception) {
          bridgeReady = false
          setStatus("Bridge state parse error: ${e.message}")
        } finally {
          // The finally block also runs after the early returns inside the lambda. It releases
          // arming and, if the bridge is still not ready with a send queued, drops that send and
          // clears sending so Send works again.
          arming.set(false)
          // Bridge não armou: descarta o envio enfileirado e libera o botão Enviar
          if (!bridgeReady && queuedSnapshotJson != null) {
            queuedSnapshotJson = null
            queuedJpegDataUrl = null
            sending.set(false)
          }
        }
      }
    }

    /**
     * A successful reply shows its status and hash, marked dup when the bridge reports one; a
     * failure shows err, status and detail.
     */
    @JavascriptInterface
    fun onSendResult(json: String?) {
      runOnUiThread {
        try {
          val o = JSONObject((json ?: "{}").trim())
          val req = o.optString("req_id", "")

          // Só aceita se pertence ao request atual
          if (pendingReqId != null && req.isNotBlank() && req != pendingReqId) return@runOnUiThread
          pendingReqId = null

          if (o.optBoolean("ok", false)) {
            val dup = o.optBoolean("dup", false)
            val hash = o.optString("hash", "")
            // The status defaults to 200 on success and to 0 on failure, when the reply has none.
            val st = o.optInt("status", 200)
            setStatus(if (dup) "ENVIADO OK (dup) [$st] $hash" else "ENVIADO OK [$st] $hash")
          } else {
            val err = o.optString("err", "unknown")
            val st = o.optInt("status", 0)
            val det = o.optString("detail", "")
            setStatus("ERRO: $err [$st] $det".trim())
          }
        } catch (e: Exception) {
          setStatus("Send parse error: ${e.message}")
        } finally {
          // Runs on every path, including a reply dropped by the req_id filter, so any reply
          // re-enables Send.
          sending.set(false)
        }
      }
    }
  }
}
