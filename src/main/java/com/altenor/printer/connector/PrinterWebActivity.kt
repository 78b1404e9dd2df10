/*
 * Shows the printer's web configuration page in a WebView and tracks whether the printer link is
 * up. onCreate sets up the WebView clients and registers link and binding listeners with
 * PrinterLink. It loads the page, or restores saved state, only after a local PrinterHttpProxy
 * override is in place; if the WebView cannot override proxies, it loads at once. Device info is
 * read on one background thread and published to PrinterDeviceStore on the UI thread, with one
 * delayed retry if the print app version is blank. The caller learns how the screen was left from
 * RESULT_RETURN_MAIN or RESULT_EXIT.
 */
package com.altenor.printer.connector

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.PopupMenu
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature

import com.altenor.printer.connector.device.PrinterDeviceInfo
import com.altenor.printer.connector.device.PrinterDeviceReader
import com.altenor.printer.connector.device.PrinterDeviceStore
import com.altenor.printer.connector.log.RunLog
import com.altenor.printer.connector.wifi.PrinterLink

import java.util.concurrent.Executors

class PrinterWebActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var topBar: View
    private var apLostDialog: AlertDialog? = null

    /**
     * A single thread, so device reads run one at a time and in order. After onDestroy shuts it
     * down, readPrinterDeviceAsync and the delayed retry both do nothing.
     */
    private val deviceExecutor = Executors.newSingleThreadExecutor()

    /**
     * Used only for the delayed print-version retry. onDestroy removes every pending callback so
     * the retry cannot fire afterwards.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var deviceReadOnce = false

    /**
     * Set once and never cleared, so at most one retry is scheduled per activity, even if several
     * reads return a blank version.
     */
    private var printVersionRetryPosted = false

    /** 是否视为 AP 已连接 */
    private var apLinkUp = PrinterLink.network != null || !PrinterLink.boundOnly

    /**
     * Goes through runOnUiThread so the handler touches views and dialogs on the main thread,
     * whichever thread PrinterLink calls it from.
     */
    private val printerLinkListener: (Boolean) -> Unit = { available ->
        runOnUiThread { onPrinterLinkChanged(available) }
    }

    private val softApBindingListener: (Boolean) -> Unit = { bound ->
        runOnUiThread {
            // Treats the link as up when bound, or whenever boundOnly is false, using the same
            // rule as the starting value of apLinkUp.
            updateSoftApTitleBar(bound || !PrinterLink.boundOnly)
        }
    }

    /**
     * Kept so onDestroy can stop the proxy.
     */
    private var proxy: PrinterHttpProxy? = null
    /**
     * Becomes true only after startKeepAliveAndLoad has run; onSaveInstanceState checks it before
     * saving WebView state.
     */
    private var proxyReady = false

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge(SystemBarStyle.dark(getColor(R.color.altenor_blue)))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_printer_web)
        val root = findViewById<View>(R.id.webRoot)
        root.applySystemBarPadding()
        topBar = findViewById(R.id.topBar)
        webView = findViewById(R.id.printerWeb)

        findViewById<View>(R.id.backButton).setOnClickListener { returnToMain() }
        findViewById<View>(R.id.overflowButton).setOnClickListener { showOverflowMenu(it) }

        PrinterLink.addListener(printerLinkListener)
        PrinterLink.addBindingListener(softApBindingListener)
        // Colours the bar from the current PrinterLink state straight away instead of waiting for
        // a listener callback.
        updateSoftApTitleBar(PrinterLink.network != null || !PrinterLink.boundOnly)

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        // setNetworkAvailable(true) is repeated at page start, load, resume and refresh so page
        // scripts keep seeing navigator.onLine as true.
        @Suppress("DEPRECATION")
        webView.setNetworkAvailable(true)
        webView.webChromeClient =
            object : WebChromeClient() {
                override fun onJsAlert(
                    view: WebView?,
                    url: String?,
                    message: String?,
                    result: JsResult,
                ): Boolean {
                    // Returning true means the app handles the dialog, so showJsDialog must always
                    // settle the JsResult; otherwise the page's script stays blocked.
                    showJsDialog(message, result, confirm = false)
                    return true
                }

                override fun onJsConfirm(
                    view: WebView?,
                    url: String?,
                    message: String?,
                    result: JsResult,
                ): Boolean {
                    showJsDialog(message, result, confirm = true)
                    return true
                }
            }

        webView.webViewClient =
            object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    @Suppress("DEPRECATION")
                    view?.setNetworkAvailable(true)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    // Runs after every finished load, including reloads and in-page navigations,
                    // so device info is read again each time.
                    readPrinterDeviceAsync()
                }

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError,
                ) {
                    // Only main-frame failures produce a toast. The AP-lost text is shown when
                    // there is no network and boundOnly is set; otherwise the login-failed text is
                    // shown.
                    if (request.isForMainFrame) {
                        RunLog.event("Config page load failed", "code=${error.errorCode} ${error.description}")
                        Toast.makeText(
                            this@PrinterWebActivity,
                            if (PrinterLink.network == null && PrinterLink.boundOnly) {
                                R.string.web_ap_lost_title
                            } else {
                                R.string.web_login_failed
                            },
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }

                override fun onReceivedHttpError(
                    view: WebView,
                    request: WebResourceRequest,
                    errorResponse: WebResourceResponse,
                ) {
                    // Only a 503 matters. It counts when the request is main-frame or its path
                    // contains "login" in any case, so a 503 on a subframe's /Login.cgi counts. It
                    // is only logged when the AP is unbound.
                    if (errorResponse.statusCode != 503) return
                    val isMainResource = request.isForMainFrame ||
                        request.url?.path?.contains("login", ignoreCase = true) == true
                    if (!isMainResource) return
                    if (PrinterLink.network == null && PrinterLink.boundOnly) {
                        RunLog.event("Config request rejected", "AP unbound ${request.url}")
                    }
                }
            }

        // Created before the override so its port can go into the proxy rule.
        val httpProxy = PrinterHttpProxy().also { proxy = it }

        // Captures savedInstanceState: a fresh start loads PRINTER_WEB_URL, while recreation
        // restores history. The isDestroyed check covers the proxy callback firing after the
        // activity has ended.
        fun startKeepAliveAndLoad() {
            if (isDestroyed) return
            proxyReady = true
            @Suppress("DEPRECATION")
            webView.setNetworkAvailable(true)
            readPrinterDeviceAsync()
            if (savedInstanceState == null) {
                webView.loadUrl(BuildConfig.PRINTER_WEB_URL)
            } else {
                webView.restoreState(savedInstanceState)
            }
        }

        if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            RunLog.event("Config page proxy", "enabled")
            ProxyController.getInstance().setProxyOverride(
                ProxyConfig.Builder()
                    .addProxyRule("http://127.0.0.1:${httpProxy.port}")
                    .build(),
                mainExecutor,
            ) { startKeepAliveAndLoad() }
        } else {
            RunLog.event("Config page proxy", "unavailable")
            startKeepAliveAndLoad()
        }

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Back steps through WebView history first and finishes only when there is
                    // nothing left. That finish sets no result, unlike returnToMain.
                    if (webView.canGoBack()) {
                        RunLog.event("Config page back")
                        webView.goBack()
                    } else {
                        RunLog.event("Close config page", "Keep SoftAP")
                        finish()
                    }
                }
            },
        )
    }

    override fun onResume() {
        super.onResume()
        if (::webView.isInitialized) {
            @Suppress("DEPRECATION")
            webView.setNetworkAvailable(true)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // WebView state is saved only after the page load has been started by
        // startKeepAliveAndLoad.
        if (::webView.isInitialized && proxyReady) {
            webView.saveState(outState)
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * Listeners and pending handler work are removed before the WebView is destroyed. The proxy
     * override is cleared before the proxy stops. shutdownNow interrupts any running read, and its
     * UI posting is then dropped by the isDestroyed check.
     */
    override fun onDestroy() {
        PrinterLink.removeListener(printerLinkListener)
        PrinterLink.removeBindingListener(softApBindingListener)
        mainHandler.removeCallbacksAndMessages(null)
        apLostDialog?.dismiss()
        apLostDialog = null
        if (::webView.isInitialized) webView.destroy()
        if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            ProxyController.getInstance().clearProxyOverride(mainExecutor) {}
        }
        proxy?.stop()
        proxy = null
        deviceExecutor.shutdownNow()
        super.onDestroy()
    }

    /**
     * Example: available=true while apLinkUp is false shows the reconnected toast, dismisses the
     * dialog, re-reads the device, then marks the link up. Later true events while already up only
     * recolour the bar. A false event acts only when boundOnly is set.
     */
    private fun onPrinterLinkChanged(available: Boolean) {
        if (isDestroyed) return
        if (available) {
            if (!apLinkUp) {
                Toast.makeText(this, R.string.web_ap_reconnected, Toast.LENGTH_SHORT).show()
                apLostDialog?.dismiss()
                apLostDialog = null
                readPrinterDeviceAsync()
            }
            apLinkUp = true
            updateSoftApTitleBar(true)
        } else if (PrinterLink.boundOnly) {
            apLinkUp = false
            updateSoftApTitleBar(false)
            Toast.makeText(this, R.string.web_ap_reconnecting, Toast.LENGTH_SHORT).show()
            showApLostDialog()
        }
    }

    private fun updateSoftApTitleBar(softApUp: Boolean) {
        // Guards calls made before onCreate has set topBar.
        if (!::topBar.isInitialized) return
        if (isDestroyed) return
        // Blue when up, warning colour otherwise. The status bar matches the bar, and
        // light-status-bar appearance is forced off so its icons stay light on both colours.
        val colorRes = if (softApUp) R.color.altenor_blue else R.color.altenor_softap_warn
        val color = getColor(colorRes)
        topBar.setBackgroundColor(color)
        window.statusBarColor = color
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false
    }

    private fun showApLostDialog() {
        if (isDestroyed) return
        // Keeps at most one AP-lost dialog, so repeated drops while it is showing do not stack
        // dialogs. OK only dismisses it.
        if (apLostDialog?.isShowing == true) {
            return
        }
        apLostDialog =
            AlertDialog.Builder(this)
                .setTitle(R.string.web_ap_lost_title)
                .setMessage(R.string.web_ap_lost_message)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.web_ap_return_main) { _, _ ->
                    setResult(RESULT_RETURN_MAIN)
                    finish()
                }
                .show()
    }

    private fun readPrinterDeviceAsync() {
        if (deviceExecutor.isShutdown) return
        deviceExecutor.execute {
            // A null read is dropped without touching the store.
            val info = PrinterDeviceReader.read() ?: return@execute
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                PrinterDeviceStore.get(this).setConnected(info)
                deviceReadOnce = true
                maybeRetryPrintVersion(info)
            }
        }
    }

    private fun maybeRetryPrintVersion(info: PrinterDeviceInfo) {
        // Example: a first read with a blank printAppVersion schedules one re-read after 2500 ms.
        // Its result is stored even if the version is still blank, and no further retry follows.
        if (info.printAppVersion.isNotBlank()) return
        if (printVersionRetryPosted) return
        printVersionRetryPosted = true
        mainHandler.postDelayed({
            if (isDestroyed) return@postDelayed
            if (deviceExecutor.isShutdown) return@postDelayed
            deviceExecutor.execute {
                val retried = PrinterDeviceReader.read() ?: return@execute
                runOnUiThread {
                    if (isDestroyed) return@runOnUiThread
                    PrinterDeviceStore.get(this).setConnected(retried)
                }
            }
        }, 2500L)
    }

    private fun showOverflowMenu(anchor: View) {
        val menu = PopupMenu(this, anchor)
        menu.menuInflater.inflate(R.menu.menu_printer_web, menu.menu)
        menu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_refresh -> {
                    RunLog.event("Refresh config page")
                    refreshPage()
                    true
                }
                // Exit reports RESULT_EXIT, which the caller can tell apart from returning to
                // main.
                R.id.action_exit -> {
                    RunLog.event("Exit")
                    setResult(RESULT_EXIT)
                    finish()
                    true
                }
                else -> false
            }
        }
        menu.show()
    }

    private fun returnToMain() {
        RunLog.event("Return to main")
        setResult(RESULT_RETURN_MAIN)
        finish()
    }

    /**
     * Reloads the current page, or loads the start URL when the WebView has no URL yet, for
     * example after the first load failed.
     */
    private fun refreshPage() {
        @Suppress("DEPRECATION")
        webView.setNetworkAvailable(true)
        val url = webView.url
        if (url.isNullOrBlank()) {
            webView.loadUrl(BuildConfig.PRINTER_WEB_URL)
        } else {
            webView.reload()
        }
    }

    /**
     * An alert gets only OK, while a confirm also gets Cancel. Cancelling by back or by tapping
     * outside maps to result.cancel, so every way of closing the dialog settles the JsResult.
     */
    private fun showJsDialog(
        message: String?,
        result: JsResult,
        confirm: Boolean,
    ) {
        val builder =
            AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
                .setOnCancelListener { result.cancel() }
        if (confirm) {
            builder.setNegativeButton(android.R.string.cancel) { _, _ -> result.cancel() }
        }
        builder.show()
    }

    /**
     * 1 comes from the back button or the AP-lost dialog, and 2 from the Exit menu item. A system
     * back press that finishes the activity leaves the default result.
     */
    companion object {
        const val RESULT_RETURN_MAIN = 1
        const val RESULT_EXIT = 2
    }
}
