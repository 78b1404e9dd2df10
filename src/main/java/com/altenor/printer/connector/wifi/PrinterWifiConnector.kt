/*
 * Finds a printer's Wi‑Fi access point and keeps this app process routed through it. Each scan is
 * a session stamped with scanGeneration: a broadcast receiver, an optional scan-results callback,
 * a retry and a timeout compete to finish it exactly once, and stopScanSession bumps the
 * generation so events from an older session are ignored. Joining works in one of two ways. A
 * network specifier request binds the process in onAvailable and schedules reconnects after loss.
 * The system Add Networks screen is followed by waitUntilAssociated, which polls the SSID and then
 * binds the default network. Callbacks and timers run on the main looper, the HTTP probe runs on a
 * single worker thread, and release tears everything down.
 */
package com.altenor.printer.connector.wifi

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat

import com.altenor.printer.connector.BuildConfig
import com.altenor.printer.connector.log.RunLog

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * System services come from the application context, while permission checks and receiver
 * registration use the given context.
 */
class PrinterWifiConnector(private val context: Context) {
    companion object {
        /**
         * Reconnect delays grow linearly: attempt n waits 1200 * n ms, so attempts 1 to 5 wait
         * 1.2, 2.4, 3.6, 4.8 and 6.0 seconds.
         */
        private const val RECONNECT_BASE_DELAY_MS = 1_200L
        private const val MAX_RECONNECT_ATTEMPTS = 5
        /**
         * Gives reconnects time to succeed before PrinterLink.notifyLost is called from
         * scheduleLostUiNotify.
         */
        private const val LOST_UI_DELAY_MS = 8_000L

        /**
         * Codes passed to scan's onError, either by its early checks or by diagnoseEmptyScan.
         */
        const val ERROR_WIFI_OFF = "WIFI_OFF"
        const val ERROR_LOCATION_OFF = "LOCATION_OFF"
        const val ERROR_SCAN_EMPTY = "SCAN_EMPTY"
        const val ERROR_SSID_HIDDEN = "SSID_HIDDEN"
        const val ERROR_NO_MATCH = "NO_MATCH"

        /**
         * A scan session makes one extra startScan call at 2 s and gives up at 12 s unless a match
         * arrives first.
         */
        private const val SCAN_TIMEOUT_MS = 12_000L
        private const val SCAN_RETRY_DELAY_MS = 2_000L

        /**
         * Passed to requestNetwork; if nothing matches within this time, the callback gets
         * onUnavailable.
         */
        private const val SPECIFIER_TIMEOUT_MS = 30_000

        /**
         * Action and extra used only by buildAddNetworksIntent.
         */
        private const val ACTION_WIFI_ADD_NETWORKS = "android.settings.WIFI_ADD_NETWORKS"
        private const val EXTRA_WIFI_NETWORK_LIST = "android.provider.extra.WIFI_NETWORK_LIST"
    }

    private val wifiManager =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Every timer, scan-callback result and network callback is delivered through this main-looper
     * handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Single worker so that the blocking HTTP probe in probePrinterWeb stays off the main thread;
     * release shuts it down.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * The network the process is bound to, or null when unbound; onLost ignores any network other
     * than this one.
     */
    private var boundNetwork: Network? = null

    private var activeScanCallback: ActiveScanCallback? = null

    /**
     * SSID of the current join attempt, read by waitUntilAssociated and copied into keepAliveSsid
     * by bindActivePrinterNetwork.
     */
    private var pendingSsid: String? = null
    /**
     * When non-blank, a lost or unavailable network triggers scheduleReconnectIfNeeded;
     * clearKeepAlive nulls it.
     */
    private var keepAliveSsid: String? = null
    private var pendingReconnect: Runnable? = null
    /**
     * Incremented only when a reconnect runnable actually runs; reset by onAvailable and
     * clearKeepAlive.
     */
    private var reconnectAttempts = 0
    private var pendingLostNotify: Runnable? = null

    private var scanReceiver: BroadcastReceiver? = null
    private var pendingRetry: Runnable? = null
    private var pendingTimeout: Runnable? = null
    /**
     * Set by cancelPendingConnect and cleared by connectWithSpecifier and prepareAddNetworks;
     * in-flight callbacks check it to report Cancelled.
     */
    private val cancelled = AtomicBoolean(false)
    /**
     * Replaced by each buildAddNetworksIntent call, so restoreHomeNetwork removes only the latest
     * list.
     */
    private var activeSuggestions: List<WifiNetworkSuggestion> = emptyList()

    /**
     * Bumped by every stopScanSession; each scan captures its value and drops any event whose
     * captured value no longer matches.
     */
    internal var scanGeneration = 0
        private set

    val isWifiEnabled: Boolean get() = wifiManager.isWifiEnabled

    /**
     * Makes a SecurityException in currentSsid get logged only once per instance.
     */
    private var loggedSsidDenied = false

    /**
     * On S and later, reads the SSID from the active network's WifiInfo and returns at the first
     * hit. Otherwise it falls back to the deprecated connectionInfo, and only when scan permission
     * is held. It returns "" on missing permission or a SecurityException.
     */
    @Suppress("DEPRECATION")
    fun currentSsid(): String {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                    ?.transportInfo
                    ?.let { it as? WifiInfo }
                    ?.let { return SsidMatcher.cleanSsid(it.ssid) }
            }
            // Reached on S and later when the active network has no capabilities or is not Wi‑Fi.
            if (!hasScanPermission()) {
                ""
            } else {
                SsidMatcher.cleanSsid(wifiManager.connectionInfo?.ssid)
            }
        } catch (e: SecurityException) {
            if (!loggedSsidDenied) {
                loggedSsidDenied = true
                RunLog.event("Read current SSID failed", e.javaClass.simpleName)
            }
            ""
        }
    }

    fun isConnectedToPrinterAp(): Boolean = SsidMatcher.isPrinterAp(currentSsid())

    /** True when the active default network is the printer Wi‑Fi (SoftAP). */
    val isDefaultNetworkPrinter: Boolean
        get() = try {
            // On S and later the printer must be the default network with Wi‑Fi transport; below S
            // this falls back to the connected Wi‑Fi SSID.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val caps =
                    connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    (caps.transportInfo as? WifiInfo)?.let { SsidMatcher.isPrinterAp(it.ssid) }
                        ?: false
                } else {
                    false
                }
            } else {
                isConnectedToPrinterAp()
            }
        } catch (e: SecurityException) {
            RunLog.event("Read default network failed", e.javaClass.simpleName)
            false
        }

    fun hasBoundNetwork(): Boolean = boundNetwork != null

    /** Unbind, remove suggestions, cancel reconnect. */
    fun restoreHomeNetwork() {
        // Clearing keep-alive first makes any later scheduleReconnectIfNeeded return early, before
        // the callback is unregistered and the process unbound.
        clearKeepAlive()
        val count = activeSuggestions.size
        cancelPendingConnect(unbind = true)
        if (count == 0) {
            RunLog.event("Restore network", "No suggestions; unbound process")
            return
        }
        try {
            val status = wifiManager.removeNetworkSuggestions(activeSuggestions)
            RunLog.event("Restore network", "Removed $count suggestions status=$status")
        } catch (e: Exception) {
            RunLog.event("Restore network failed", "${e.javaClass.simpleName}: ${e.message ?: ""}")
        }
        // Reset even when removal threw, so a later call takes the no-suggestions path.
        activeSuggestions = emptyList()
    }

    /**
     * Stops reconnects and the pending lost notice without unbinding the current network.
     */
    fun clearKeepAlive() {
        keepAliveSsid = null
        reconnectAttempts = 0
        pendingReconnect?.let { mainHandler.removeCallbacks(it) }
        pendingReconnect = null
        pendingLostNotify?.let { mainHandler.removeCallbacks(it) }
        pendingLostNotify = null
    }

    /**
     * On Android 13 and later, either NEARBY_WIFI_DEVICES or fine location is enough; earlier
     * versions need fine location.
     */
    fun hasScanPermission(): Boolean {
        val fine = hasFineLocation()
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.NEARBY_WIFI_DEVICES,
            ) == PackageManager.PERMISSION_GRANTED || fine
        } else {
            fine
        }
    }

    fun hasFineLocation(): Boolean =
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED

    fun scan(
        onResult: (List<PrinterAp>) -> Unit,
        onError: (String) -> Unit,
    ) {
        // Ends any previous session first, which bumps the generation so its receiver, callback
        // and timers become inert.
        stopScanSession()
        if (!isWifiEnabled) {
            onError(ERROR_WIFI_OFF)
            return
        }
        if (!hasScanPermission()) {
            // A missing permission is reported with the same code as an empty scan.
            onError(ERROR_SCAN_EMPTY)
            return
        }

        // The session's identity; finishSuccess, finishError and the runnables compare it against
        // the live counter.
        val generation = scanGeneration
        val finished = AtomicBoolean(false)

        // Empty lists are ignored, so a results event with no printer keeps the session open until
        // a later event or the timeout.
        fun finishSuccess(aps: List<PrinterAp>) {
            if (generation != scanGeneration || aps.isEmpty()) return
            // Whichever of receiver, callback, cached check or timeout gets here first wins; all
            // later calls return.
            if (!finished.compareAndSet(false, true)) return
            stopScanSession()
            mainHandler.post { onResult(aps) }
        }

        fun finishError() {
            if (generation != scanGeneration) return
            if (!finished.compareAndSet(false, true)) return
            // The error code is derived from the current raw results, so it reflects what the last
            // scan saw.
            val code = diagnoseEmptyScan()
            stopScanSession()
            mainHandler.post { onError(code) }
        }

        scanReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                if (generation != scanGeneration) return
                finishSuccess(collectPrinterAps())
            }
        }
        val filter = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later the receiver is registered as not exported.
            context.registerReceiver(scanReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            context.registerReceiver(scanReceiver, filter)
        }

        // On R and later a ScanResultsCallback is a second source of results; if registering
        // throws SecurityException, only the broadcast is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activeScanCallback = ActiveScanCallback(wifiManager) {
                finishSuccess(collectPrinterAps())
            }
            try {
                activeScanCallback?.register(context.mainExecutor)
            } catch (_: SecurityException) {
                activeScanCallback = null
            }
        }

        // Results already cached by the system can end the session at once; finishSuccess also
        // unregisters what was just registered.
        collectPrinterAps().takeIf { it.isNotEmpty() }?.let { aps ->
            finishSuccess(aps)
            return
        }

        // The return value of startScan is ignored; the retry and the timeout cover a refused or
        // silent scan.
        tryStartScan()
        pendingRetry = Runnable {
            if (generation == scanGeneration && !finished.get()) {
                tryStartScan()
            }
        }.also { mainHandler.postDelayed(it, SCAN_RETRY_DELAY_MS) }
        pendingTimeout = Runnable {
            if (generation == scanGeneration && !finished.get()) {
                // Last look at cached results before reporting an error.
                collectPrinterAps().takeIf { it.isNotEmpty() }?.let { finishSuccess(it) }
                    ?: finishError()
            }
        }.also { mainHandler.postDelayed(it, SCAN_TIMEOUT_MS) }
    }

    /**
     * Keeps only printer SSIDs, one entry per SSID, ordered strongest first. distinctBy runs
     * before the sort, so for a repeated SSID the first result in system order is kept. For
     * example, A at -70 then A at -40 keeps -70.
     */
    internal fun collectPrinterAps(): List<PrinterAp> {
        if (!hasScanPermission()) return emptyList()
        return try {
            wifiManager.scanResults.orEmpty()
                .mapNotNull { result -> result.toPrinterAp() }
                .distinctBy { it.ssid }
                .sortedByDescending { it.level }
        } catch (_: SecurityException) {
            emptyList()
        }
    }

    /**
     * Returns false without permission or on SecurityException; otherwise it returns the
     * deprecated startScan result.
     */
    private fun tryStartScan(): Boolean {
        if (!hasScanPermission()) return false
        return try {
            @Suppress("DEPRECATION")
            wifiManager.startScan()
        } catch (_: SecurityException) {
            false
        }
    }

    private fun rawScanResults(): List<ScanResult> {
        if (!hasScanPermission()) return emptyList()
        return try {
            wifiManager.scanResults.orEmpty()
        } catch (_: SecurityException) {
            emptyList()
        }
    }

    /**
     * Explains a failed scan. No results at all give LOCATION_OFF if location is off, else
     * SCAN_EMPTY. If every SSID is blank, it gives SSID_HIDDEN when fine location or location is
     * missing, else SCAN_EMPTY. If any SSID is named, it gives NO_MATCH.
     */
    private fun diagnoseEmptyScan(): String {
        val raw = rawScanResults()
        if (raw.isEmpty()) {
            return if (!isLocationEnabled) ERROR_LOCATION_OFF else ERROR_SCAN_EMPTY
        }
        val withName = raw.count { scanResultSsid(it).isNotEmpty() }
        if (withName == 0) {
            return when {
                !hasFineLocation() || !isLocationEnabled -> ERROR_SSID_HIDDEN
                else -> ERROR_SCAN_EMPTY
            }
        }
        return ERROR_NO_MATCH
    }

    val isLocationEnabled: Boolean
        get() {
            // Treated as disabled when no LocationManager is available.
            val lm = context.getSystemService(LocationManager::class.java) ?: return false
            return lm.isLocationEnabled
        }

    /**
     * Returns null for any SSID that SsidMatcher does not accept as a printer AP.
     */
    private fun ScanResult.toPrinterAp(): PrinterAp? {
        val ssid = scanResultSsid(this)
        if (!SsidMatcher.isPrinterAp(ssid)) return null
        return PrinterAp(ssid = ssid, level = level, bssid = BSSID)
    }

    private fun scanResultSsid(result: ScanResult): String {
        // On Android 13 and later prefers wifiSsid, falling back to the deprecated SSID field when
        // the cleaned value is empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            result.wifiSsid?.toString()?.let { wifiSsid ->
                val cleaned = SsidMatcher.cleanSsid(wifiSsid)
                if (cleaned.isNotEmpty()) return cleaned
            }
        }
        return SsidMatcher.cleanSsid(result.SSID)
    }

    /** Opens the system "Add Wi‑Fi" screen with a suggestion for this SSID. */
    fun buildAddNetworksIntent(ssid: String): Intent {
        // The suggestion requires app interaction and is stored in activeSuggestions so that
        // restoreHomeNetwork can remove it later.
        val suggestion = WifiNetworkSuggestion.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase(BuildConfig.AP_PASSWORD)
            .setIsAppInteractionRequired(true)
            .build()
        val list = arrayListOf(suggestion)
        activeSuggestions = list
        return Intent(ACTION_WIFI_ADD_NETWORKS).apply {
            putParcelableArrayListExtra(EXTRA_WIFI_NETWORK_LIST, list)
        }
    }

    /**
     * Expects prepareAddNetworks to have set pendingSsid; otherwise waitUntilAssociated reports an
     * empty-SSID failure.
     */
    fun onAddNetworksResult(
        resultCode: Int,
        onResult: (ConnectResult) -> Unit,
    ) {
        // A cancel since prepareAddNetworks takes precedence over the screen's result code.
        if (cancelled.get()) {
            onResult(ConnectResult.Cancelled)
            return
        }
        when (resultCode) {
            android.app.Activity.RESULT_OK -> {
                waitUntilAssociated(pendingSsid, onResult)
            }
            else -> onResult(ConnectResult.Failed("User did not confirm SoftAP"))
        }
    }

    /** Connect without leaving the app using a Wi‑Fi network specifier. */
    fun connectWithSpecifier(ssid: String, onResult: (ConnectResult) -> Unit) {
        // Drops the previous request but keeps the current binding; cancelled must be reset after
        // this call, because the call itself sets it.
        cancelPendingConnect(unbind = false)
        cancelled.set(false)
        pendingSsid = ssid
        keepAliveSsid = ssid
        // Marks that printer traffic should go only over the bound network; probePrinterWeb and
        // the lost checks read this flag.
        PrinterLink.boundOnly = true

        val specifier = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase(BuildConfig.AP_PASSWORD)
            .build()

        // Removing the INTERNET capability lets the request match an access point that has no
        // internet access.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()

        val callback = object : ConnectivityManager.NetworkCallback() {
            // Success is posted even if bindProcessToNetwork returned false; that outcome is only
            // logged.
            override fun onAvailable(network: Network) {
                if (cancelled.get()) {
                    mainHandler.post { onResult(ConnectResult.Cancelled) }
                    return
                }
                val bound = holdPrinterNetwork(network, fromSpecifier = true)
                reconnectAttempts = 0
                RunLog.event("Bind process network", if (bound) "ok" else "failed")
                mainHandler.post { onResult(ConnectResult.Success) }
            }

            // After a failed reconnect attempt, this schedules the next one, so attempts chain
            // until MAX_RECONNECT_ATTEMPTS.
            override fun onUnavailable() {
                RunLog.event("Specifier network unavailable")
                if (cancelled.get()) {
                    mainHandler.post { onResult(ConnectResult.Cancelled) }
                    return
                }
                mainHandler.post {
                    onResult(ConnectResult.Failed("SoftAP unavailable or user cancelled system dialog"))
                }
                scheduleReconnectIfNeeded()
            }

            // Only loss of the bound network matters; the binding is cleared, and then both a
            // reconnect and a delayed lost notice are queued.
            override fun onLost(network: Network) {
                if (boundNetwork != network) return
                RunLog.event("SoftAP lost")
                connectivityManager.bindProcessToNetwork(null)
                boundNetwork = null
                PrinterLink.network = null
                scheduleReconnectIfNeeded()
                scheduleLostUiNotify()
            }
        }
        networkCallback = callback
        try {
            // Callbacks arrive on mainHandler, and onUnavailable follows if no match appears
            // within SPECIFIER_TIMEOUT_MS.
            connectivityManager.requestNetwork(request, callback, mainHandler, SPECIFIER_TIMEOUT_MS)
            RunLog.event("Request specifier network", ssid)
        } catch (e: Exception) {
            // A rejected request still schedules a reconnect while keep-alive is set.
            networkCallback = null
            RunLog.event("Request specifier network failed", "${e.javaClass.simpleName}: ${e.message ?: ""}")
            onResult(ConnectResult.Failed("System rejected SoftAP request"))
            scheduleReconnectIfNeeded()
        }
    }

    /**
     * With reconnectAttempts at 2, this queues attempt 3 after 3600 ms. At 5 it gives up, and it
     * notifies loss only if no network is set and boundOnly holds.
     */
    private fun scheduleReconnectIfNeeded() {
        val ssid = keepAliveSsid ?: return
        if (ssid.isBlank() || cancelled.get()) return
        if (reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
            RunLog.event("SoftAP reconnect abandoned", "attempts=$reconnectAttempts")
            if (PrinterLink.network == null && PrinterLink.boundOnly) {
                PrinterLink.notifyLost()
            }
            return
        }
        // Keeps at most one reconnect queued.
        pendingReconnect?.let { mainHandler.removeCallbacks(it) }
        val attempt = reconnectAttempts + 1
        pendingReconnect = Runnable {
            pendingReconnect = null
            // Skipped if keep-alive changed or was cleared, a cancel happened, or a network has
            // been bound since.
            if (keepAliveSsid != ssid || cancelled.get() || boundNetwork != null) return@Runnable
            reconnectAttempts = attempt
            RunLog.event("SoftAP reconnect attempt", "$ssid #$attempt")
            // The nested request replaces the callback and keeps keepAliveSsid; its own
            // onUnavailable or onLost re-enters scheduleReconnectIfNeeded with the advanced count.
            connectWithSpecifier(ssid) { result ->
                when (result) {
                    ConnectResult.Success ->
                        RunLog.event("SoftAP reconnect ok", ssid)
                    is ConnectResult.Failed ->
                        RunLog.event("SoftAP reconnect failed", result.message)
                    ConnectResult.Cancelled,
                    ConnectResult.NotSwitched,
                    -> Unit
                }
            }
        }.also { mainHandler.postDelayed(it, RECONNECT_BASE_DELAY_MS * attempt) }
    }

    /**
     * After LOST_UI_DELAY_MS, notifies loss only if no network was regained, boundOnly holds and
     * keep-alive is still set; holdPrinterNetwork cancels it.
     */
    private fun scheduleLostUiNotify() {
        pendingLostNotify?.let { mainHandler.removeCallbacks(it) }
        pendingLostNotify = Runnable {
            pendingLostNotify = null
            if (PrinterLink.network != null) return@Runnable
            if (PrinterLink.boundOnly && !keepAliveSsid.isNullOrBlank()) {
                PrinterLink.notifyLost()
            }
        }.also { mainHandler.postDelayed(it, LOST_UI_DELAY_MS) }
    }

    /**
     * Cancels the lost notice, records the network in this instance and in PrinterLink, binds the
     * process and announces availability. The returned value is the bind result. When
     * fromSpecifier is false, boundOnly is left as the caller set it.
     */
    private fun holdPrinterNetwork(network: Network, fromSpecifier: Boolean): Boolean {
        pendingLostNotify?.let { mainHandler.removeCallbacks(it) }
        pendingLostNotify = null
        boundNetwork = network
        if (fromSpecifier) {
            PrinterLink.boundOnly = true
        }
        PrinterLink.network = network
        val bound = connectivityManager.bindProcessToNetwork(network)
        try {
            // Failure here is ignored; the binding does not depend on it.
            connectivityManager.reportNetworkConnectivity(network, true)
        } catch (_: Exception) {
            // optional hint
        }
        PrinterLink.notifyAvailable()
        return bound
    }

    /**
     * Call before launching the Add Networks intent so that onAddNetworksResult knows the SSID and
     * is not treated as cancelled.
     */
    fun prepareAddNetworks(ssid: String) {
        cancelled.set(false)
        pendingSsid = ssid
    }

    /**
     * Checks at once and then every 500 ms, up to 8 checks in all, the last about 3.5 s after the
     * first. It accepts the requested SSID ignoring case, or any printer AP SSID, and otherwise
     * reports NotSwitched.
     */
    private fun waitUntilAssociated(ssid: String?, onResult: (ConnectResult) -> Unit) {
        if (ssid.isNullOrBlank()) {
            onResult(ConnectResult.Failed("Internal error: empty SSID"))
            return
        }
        val attempts = 8
        var tries = 0
        val checker = object : Runnable {
            override fun run() {
                if (cancelled.get()) {
                    onResult(ConnectResult.Cancelled)
                    return
                }
                val current = currentSsid()
                if (current.equals(ssid, ignoreCase = true) || SsidMatcher.isPrinterAp(current)) {
                    RunLog.event("SoftAP associated", current.ifBlank { "unknown" })
                    // Binding happens only if the default network is the printer; Success is
                    // reported either way.
                    bindActivePrinterNetwork()
                    onResult(ConnectResult.Success)
                    return
                }
                tries++
                if (tries >= attempts) {
                    RunLog.event("SoftAP not associated", "current=${current.ifBlank { "unknown" }}")
                    onResult(ConnectResult.NotSwitched)
                    return
                }
                mainHandler.postDelayed(this, 500)
            }
        }
        mainHandler.post(checker)
    }

    /**
     * Uses the bound network, then PrinterLink.network, and otherwise the default route, unless
     * boundOnly forbids that. Redirects are not followed, so any 2xx or 3xx code counts as
     * reachable.
     */
    fun probePrinterWeb(
        timeoutMs: Int = 4000,
        onResult: (Boolean) -> Unit,
    ) {
        ioExecutor.execute {
            val network = boundNetwork ?: PrinterLink.network
            val routeLabel = if (network != null) "process-bound" else "default"
            if (network == null && PrinterLink.boundOnly) {
                RunLog.event("Config probe failed", "AP unbound")
                mainHandler.post { onResult(false) }
                return@execute
            }
            val ok = try {
                val url = URL(BuildConfig.PRINTER_WEB_URL)
                val connection = (network?.openConnection(url) ?: url.openConnection())
                    as HttpURLConnection
                connection.connectTimeout = timeoutMs
                connection.readTimeout = timeoutMs
                connection.instanceFollowRedirects = false
                connection.requestMethod = "GET"
                connection.useCaches = false
                val code = connection.responseCode
                connection.disconnect()
                RunLog.event("Config probe", "$routeLabel HTTP $code")
                code in 200..399
            } catch (e: Exception) {
                val detail = "${e.javaClass.simpleName}: ${e.message ?: ""}"
                RunLog.event("Config probe failed", "$routeLabel $detail")
                false
            }
            mainHandler.post { onResult(ok) }
        }
    }

    /**
     * Keep-alive is taken from pendingSsid, and boundOnly is cleared because the printer here is
     * the system default network.
     */
    private fun bindActivePrinterNetwork() {
        val active = connectivityManager.activeNetwork ?: return
        if (!isDefaultNetworkPrinter) return

        keepAliveSsid = pendingSsid
        PrinterLink.boundOnly = false
        holdPrinterNetwork(active, fromSpecifier = false)
        RunLog.event("Bind default printer network", "ok")
    }

    /**
     * Sets cancelled so in-flight callbacks report Cancelled. With unbind false, the current
     * binding and any pending lost notice are kept, as connectWithSpecifier needs.
     */
    fun cancelPendingConnect(unbind: Boolean = true) {
        cancelled.set(true)
        pendingReconnect?.let { mainHandler.removeCallbacks(it) }
        pendingReconnect = null
        if (unbind) {
            pendingLostNotify?.let { mainHandler.removeCallbacks(it) }
            pendingLostNotify = null
        }
        networkCallback?.let {
            try {
                connectivityManager.unregisterNetworkCallback(it)
            } catch (_: Exception) { }
        }
        networkCallback = null
        if (unbind) {
            connectivityManager.bindProcessToNetwork(null)
            boundNetwork = null
            PrinterLink.clear()
        }
    }

    /**
     * Shuts down the probe executor, so probePrinterWeb cannot be used on this instance
     * afterwards.
     */
    fun release() {
        stopScanSession()
        clearKeepAlive()
        cancelPendingConnect(unbind = true)
        ioExecutor.shutdownNow()
    }

    private fun stopScanSession() {
        // Bumped first so that any event already queued for the old session sees a mismatched
        // generation.
        scanGeneration++
        pendingRetry?.let { mainHandler.removeCallbacks(it) }
        pendingTimeout?.let { mainHandler.removeCallbacks(it) }
        pendingRetry = null
        pendingTimeout = null
        scanReceiver?.let {
            try {
                context.unregisterReceiver(it)
            } catch (_: Exception) { }
        }
        scanReceiver = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activeScanCallback?.unregister()
        }
        activeScanCallback = null
    }

    /**
     * Wraps the R-only ScanResultsCallback; it is constructed and unregistered only behind R
     * version checks.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    private class ActiveScanCallback(
        private val wifiManager: WifiManager,
        private val onAvailable: () -> Unit,
    ) {
        private val callback = object : WifiManager.ScanResultsCallback() {
            override fun onScanResultsAvailable() {
                onAvailable()
            }
        }

        fun register(executor: Executor) {
            wifiManager.registerScanResultsCallback(executor, callback)
        }

        /**
         * Exceptions are swallowed, so unregistering is harmless even if register had thrown.
         */
        fun unregister() {
            try {
                wifiManager.unregisterScanResultsCallback(callback)
            } catch (_: Exception) { }
        }
    }
}
