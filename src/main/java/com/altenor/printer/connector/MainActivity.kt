/*
 * Runs a printer-setup flow on one screen. CameraX scans a QR code, ApQr turns it into an
 * access-point SSID, and the app joins that Wi-Fi either through the system add-networks screen
 * (Android R and later) or a network specifier. It then probes the printer's web page and launches
 * PrinterWebActivity for a result. The sealed UiState records the current step, and setState is
 * the only writer of uiState; it redraws the buttons, progress bar, preview and status text, then
 * the summary card. The drawer and summary are rebuilt from PrinterDeviceStore each time its
 * listener fires, while device info is read on a single-thread executor and published back on the
 * main thread. App-update and firmware-catalog checks run only when neither the default nor the
 * process-bound network is the printer's.
 */
package com.altenor.printer.connector

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.view.isVisible
import com.altenor.printer.connector.databinding.ActivityMainBinding
import com.altenor.printer.connector.device.DownloadState
import com.altenor.printer.connector.device.FirmwareCatalog
import com.altenor.printer.connector.device.FirmwareComponentId
import com.altenor.printer.connector.device.PrinterDeviceReader
import com.altenor.printer.connector.device.PrinterDeviceStore
import com.altenor.printer.connector.log.RunLog
import com.altenor.printer.connector.qr.ApQr
import com.altenor.printer.connector.qr.QrImageAnalyzer
import com.altenor.printer.connector.update.AppUpdater
import com.altenor.printer.connector.update.offerInstall
import com.altenor.printer.connector.update.runManualUpdateCheck
import com.altenor.printer.connector.wifi.ConnectResult
import com.altenor.printer.connector.wifi.PrinterAp
import com.altenor.printer.connector.wifi.PrinterWifiConnector
import com.altenor.printer.connector.wifi.SsidMatcher
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Assigned in onCreate before any click, state change or listener can run; helpers that might
     * run earlier test isInitialized instead of throwing.
     */
    private lateinit var connector: PrinterWifiConnector
    private lateinit var updater: AppUpdater
    private lateinit var deviceStore: PrinterDeviceStore
    private lateinit var firmwareCatalog: FirmwareCatalog

    /**
     * A single thread, so PrinterDeviceReader.read calls run one at a time in submission order;
     * once onDestroy shuts it down, readPrinterDeviceAsync drops requests.
     */
    private lateinit var deviceExecutor: ExecutorService

    /**
     * Null until the first successful bind, so stopQrCamera does nothing before the camera has
     * ever opened.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Runs the QR analyzer off the main thread; decoded text is posted back to the UI thread.
     */
    private lateinit var cameraExecutor: ExecutorService
    /**
     * Set once a valid SSID is parsed so that frames the analyzer already queued cannot start a
     * second connect; startQrScan resets it.
     */
    private var qrAccepted = false
    /**
     * Last rejected payload, so a bad code held in view toasts once rather than on every frame.
     * Example: frames A, A, B, A toast for A, B, then A again.
     */
    private var lastInvalidQr = ""
    /**
     * SSID from the last connectTo, kept so a NotSwitched result can retry the same network
     * through the specifier path.
     */
    private var connectingSsid: String? = null

    /**
     * Starts as Idle; only setState writes it, so the views always match this value.
     */
    private var uiState: UiState = UiState.Idle
    /**
     * Held in a field so the same lambda instance is passed to addListener and removeListener.
     */
    private val drawerListener: () -> Unit = { refreshDrawer() }

    /**
     * Launchers are registered as field initializers, before the activity starts, which
     * registerForActivityResult requires.
     */
    private val cameraPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            RunLog.event("Camera permission", if (granted) "granted" else "denied")
            if (granted) {
                startQrScan()
            } else {
                // connectFailure = false shows the message as-is, without the status_error wrapper
                // used for connection errors.
                setState(UiState.Error(getString(R.string.camera_denied), connectFailure = false))
            }
        }

    /**
     * The result map is ignored: whether or not fine location was granted, scanning restarts, and
     * the SSID_HIDDEN branch re-requests it on the next tap if it is still missing.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            ensureCameraAndScan()
        }

    private val addNetworksLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            RunLog.event("Add-networks result", "resultCode=${result.resultCode}")
            // The connector turns the system result code into a ConnectResult and routes it into
            // the same handler the specifier path uses.
            connector.onAddNetworksResult(result.resultCode) { handleConnectResult(it) }
        }

    // RESULT_RETURN_MAIN: back to scanning on home Wi-Fi, RESULT_EXIT: exit the app; anything else
    // keeps the SoftAP session.
    private val printerWebLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            when (result.resultCode) {
                // The home network is restored and the device marked disconnected before
                // rescanning. The update and forced firmware checks run 3 s later; both return
                // early while the printer network is still default or bound.
                PrinterWebActivity.RESULT_RETURN_MAIN -> {
                    RunLog.event("Return to main", "Restore home Wi-Fi")
                    connector.restoreHomeNetwork()
                    deviceStore.markDisconnected()
                    ensureCameraAndScan()
                    binding.root.postDelayed({ maybeAutoUpdate(); maybeSyncFirmware(true) }, 3_000)
                }
                // finishAffinity closes every activity in this task, not just this one.
                PrinterWebActivity.RESULT_EXIT -> {
                    RunLog.event("Exit", "Restore home Wi-Fi")
                    connector.restoreHomeNetwork()
                    deviceStore.markDisconnected()
                    finishAffinity()
                }
                else -> {
                    // The printer session stays up, so device info is re-read to pick up anything
                    // changed on the config page.
                    RunLog.event("Back to main", "Keep SoftAP")
                    readPrinterDeviceAsync()
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is set up before super.onCreate, with a dark status-bar style on the brand
        // colour.
        enableEdgeToEdge(statusBarStyle = SystemBarStyle.dark(getColor(R.color.altenor_blue)))
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.mainContent.applySystemBarPadding()
        binding.deviceDrawerInclude.root.applySystemBarVerticalMargins()

        connector = PrinterWifiConnector(this)
        updater = AppUpdater(this)
        deviceStore = PrinterDeviceStore.get(this)
        firmwareCatalog = FirmwareCatalog(this)
        cameraExecutor = Executors.newSingleThreadExecutor()
        // Two separate single-thread executors keep camera frame analysis from waiting behind slow
        // device reads and vice versa.
        deviceExecutor = Executors.newSingleThreadExecutor()

        binding.primaryButton.setOnClickListener { onPrimaryClick() }
        binding.cancelButton.setOnClickListener { onCancelClick() }
        binding.summaryOpenConfig.setOnClickListener { openBrowserOnly() }
        binding.menuButton.setOnClickListener {
            binding.drawerLayout.openDrawer(GravityCompat.START)
        }

        binding.deviceDrawerInclude.drawerRefreshButton.setOnClickListener { onDrawerRefreshClick() }
        binding.deviceDrawerInclude.drawerOpenConfig.setOnClickListener {
            binding.drawerLayout.closeDrawer(GravityCompat.START)
            openBrowserOnly()
        }
        binding.deviceDrawerInclude.drawerRunLog.setOnClickListener {
            binding.drawerLayout.closeDrawer(GravityCompat.START)
            startActivity(Intent(this, RunLogActivity::class.java))
        }
        binding.deviceDrawerInclude.drawerCheckUpdate.setOnClickListener {
            binding.drawerLayout.closeDrawer(GravityCompat.START)
            runManualUpdateCheck(updater)
        }
        binding.deviceDrawerInclude.drawerAbout.setOnClickListener {
            binding.drawerLayout.closeDrawer(GravityCompat.START)
            showAbout()
        }
        binding.deviceDrawerInclude.drawerExit.setOnClickListener {
            binding.drawerLayout.closeDrawer(GravityCompat.START)
            RunLog.event("Exit", "Restore home Wi-Fi")
            connector.restoreHomeNetwork()
            deviceStore.markDisconnected()
            finishAffinity()
        }

        // The first refreshDrawer fills the drawer and summary from the store before any store
        // change arrives.
        deviceStore.addListener(drawerListener)
        refreshDrawer()

        // Idle is drawn first so every button has a label. ensureCameraAndScan then moves on to
        // NeedPermission or Scanning.
        setState(UiState.Idle)
        ensureCameraAndScan()
        // The first update and firmware checks are deferred 2 s; onResume also triggers them each
        // time the activity comes to the front.
        binding.root.postDelayed({
            maybeAutoUpdate()
            maybeSyncFirmware(force = false)
        }, 2_000)
    }

    /**
     * Runs again after returning from system settings, RunLogActivity or PrinterWebActivity. The
     * drawer is refreshed because the connectivity-based items are not driven by the store
     * listener.
     */
    override fun onResume() {
        super.onResume()
        maybeAutoUpdate()
        maybeSyncFirmware(force = false)
        refreshDrawer()
    }

    override fun onDestroy() {
        // The listener is removed first so no store callback touches views after destroy. The
        // camera is unbound before its executor shuts down.
        deviceStore.removeListener(drawerListener)
        stopQrCamera()
        cameraExecutor.shutdown()
        deviceExecutor.shutdown()
        firmwareCatalog.release()
        updater.release()
        connector.release()
        super.onDestroy()
    }

    /**
     * The one primary button does different things by state. Error codes LOCATION_OFF and
     * SSID_HIDDEN get a settings or permission step first. States not matched here, such as
     * NeedPermission or the in-progress ones, do nothing on tap.
     */
    private fun onPrimaryClick() {
        val state = uiState
        when {
            state is UiState.Error && state.code == PrinterWifiConnector.ERROR_LOCATION_OFF -> {
                if (!connector.isLocationEnabled) {
                    try {
                        // If location is still off, the system location settings open. If no
                        // activity can handle that intent, it falls back to scanning again.
                        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    } catch (_: Exception) {
                        ensureCameraAndScan()
                    }
                } else {
                    ensureCameraAndScan()
                }
            }
            state is UiState.Error && state.code == PrinterWifiConnector.ERROR_SSID_HIDDEN -> {
                if (!connector.hasFineLocation()) {
                    permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
                } else {
                    ensureCameraAndScan()
                }
            }
            // In Done, setState labels this button "open browser" only when a printer session
            // exists, and that same check picks opening the page over rescanning.
            state is UiState.Done -> if (canOpenConfig()) openBrowserOnly() else ensureCameraAndScan()
            state is UiState.Error || state is UiState.Idle || state is UiState.NoDevice -> ensureCameraAndScan()
            state is UiState.PickDevice -> ensureCameraAndScan()
        }
    }

    /**
     * True when the printer network is the system default or the process is bound to it. It
     * returns false, rather than throwing, if called before onCreate assigns connector.
     */
    private fun canOpenConfig(): Boolean =
        ::connector.isInitialized &&
            (connector.isDefaultNetworkPrinter || connector.hasBoundNetwork())

    /**
     * The cancel button has three roles: it stops the camera while scanning, acts as "rescan" in
     * Done, and otherwise cancels a pending connection.
     */
    private fun onCancelClick() {
        if (uiState == UiState.Scanning) {
            RunLog.event("Cancel QR scan")
            stopQrCamera()
            setState(UiState.Idle)
        } else if (uiState is UiState.Done) {
            ensureCameraAndScan()
        } else {
            cancelConnect()
        }
    }

    /**
     * Without the CAMERA permission it shows NeedPermission and asks. The launcher callback then
     * starts scanning or shows an error, so this returns without binding anything.
     */
    private fun ensureCameraAndScan() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            RunLog.event("Request camera permission")
            setState(UiState.NeedPermission)
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            return
        }
        startQrScan()
    }

    private fun startQrScan() {
        // Any earlier binding is dropped and both dedupe fields are reset before a new scan, so an
        // old rejected code can toast again.
        stopQrCamera()
        lastInvalidQr = ""
        qrAccepted = false
        RunLog.event("Start QR scan")
        // Scanning is set before binding because bindWhenLaidOut and bindQrCamera abort in any
        // other state, which is how a cancel during setup stops the bind.
        setState(UiState.Scanning)

        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // Posting to the preview view defers binding until after the pending layout pass.
        binding.qrPreview.post { bindWhenLaidOut(cameraProviderFuture, 0) }
    }

    /**
     * Re-posts itself while the preview still has zero width or height, for attempts 0 through 4.
     * At attempt 5 it binds anyway: a view still 0x0 after five re-posts is bound at that size,
     * which the "Camera opened" log records.
     */
    private fun bindWhenLaidOut(cameraProviderFuture: ListenableFuture<ProcessCameraProvider>, attempt: Int) {
        if (isFinishing || isDestroyed || uiState !is UiState.Scanning) return
        val ready = binding.qrPreview.width != 0 && binding.qrPreview.height != 0
        if (!ready && attempt < 5) {
            binding.qrPreview.post { bindWhenLaidOut(cameraProviderFuture, attempt + 1) }
            return
        }
        // The provider future is awaited on the main executor, so bindQrCamera runs on the UI
        // thread and can touch views.
        cameraProviderFuture.addListener(
            { bindQrCamera(cameraProviderFuture) },
            ContextCompat.getMainExecutor(this),
        )
    }

    private fun bindQrCamera(cameraProviderFuture: ListenableFuture<ProcessCameraProvider>) {
        // The future may complete after the user cancelled or the activity closed, so state is
        // checked again. A shut-down executor would reject the analyzer.
        if (isFinishing || isDestroyed || uiState !is UiState.Scanning) return
        if (cameraExecutor.isShutdown) return
        try {
            val provider = cameraProviderFuture.get()
            cameraProvider = provider
            // Preview and analysis share one rule: aim for 1280x720, take the closest larger size,
            // else the closest smaller one.
            val resolutionSelector = ResolutionSelector.Builder()
                .setResolutionStrategy(
                    ResolutionStrategy(
                        Size(1280, 720),
                        ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER,
                    ),
                )
                .build()
            val preview = Preview.Builder()
                .setResolutionSelector(resolutionSelector)
                .build()
                .also { it.setSurfaceProvider(binding.qrPreview.surfaceProvider) }
            // KEEP_ONLY_LATEST drops frames while the analyzer is busy, so decoding never falls
            // behind the live view. The isDestroyed check covers posts that land after destroy.
            val imageAnalysis = ImageAnalysis.Builder()
                .setResolutionSelector(resolutionSelector)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                .build()
                .also { it.setAnalyzer(cameraExecutor, QrImageAnalyzer { raw -> runOnUiThread { if (!isDestroyed) onQrCode(raw) } }) }
            // Unbinding first keeps repeated scans from stacking use cases. Binding to this
            // activity ties the camera to its lifecycle.
            provider.unbindAll()
            provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageAnalysis)
            RunLog.event(
                "Camera opened",
                "${binding.qrPreview.width}x${binding.qrPreview.height}",
            )
        } catch (e: Exception) {
            // Any failure in getting the provider or binding is logged with the preview size and
            // shown without the connect-error wrapper.
            RunLog.event(
                "Camera open failed",
                "${binding.qrPreview.width}x${binding.qrPreview.height} ${e.javaClass.simpleName}: ${e.message.orEmpty()}",
            )
            if (!isDestroyed) setState(UiState.Error(getString(R.string.camera_open_failed), connectFailure = false))
        }
    }

    private fun stopQrCamera() {
        cameraProvider?.unbindAll()
    }

    /**
     * Frames arriving after acceptance or outside Scanning are ignored. An unparseable payload
     * toasts once per distinct value and leaves the camera running.
     */
    private fun onQrCode(raw: String) {
        if (qrAccepted || uiState !is UiState.Scanning) return
        val ssid = ApQr.parse(raw)
        if (ssid == null) {
            if (raw != lastInvalidQr) {
                lastInvalidQr = raw
                RunLog.event("Invalid QR")
                Toast.makeText(this, R.string.status_qr_invalid, Toast.LENGTH_SHORT).show()
            }
            return
        }
        // The flag is set and the camera stopped before any branch, so however this attempt ends,
        // no later frame can start another.
        qrAccepted = true
        stopQrCamera()
        RunLog.event("AP SSID detected", ssid)

        // This Error uses the default connectFailure = true, so the status line wraps the message
        // in status_error.
        if (!connector.isWifiEnabled) {
            RunLog.event("Wi-Fi off")
            setState(UiState.Error(getString(R.string.status_wifi_off)))
            return
        }

        // The comparison ignores case, so "PRINTER_AB" matches "printer_ab". When already on the
        // target AP, connect and probe are skipped and the page opens directly.
        if (SsidMatcher.cleanSsid(connector.currentSsid()).equals(ssid, ignoreCase = true)) {
            RunLog.event("Already on target AP", ssid)
            openInAppPage()
            return
        }

        connectTo(ssid)
    }

    /**
     * On API 30 and later it tries the system add-networks screen and returns once that is
     * launched; its result arrives via addNetworksLauncher. Any exception in prepare, build or
     * launch falls through to the specifier path.
     */
    private fun connectTo(ssid: String) {
        connectingSsid = ssid
        setState(UiState.Connecting(ssid))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                connector.prepareAddNetworks(ssid)
                addNetworksLauncher.launch(connector.buildAddNetworksIntent(ssid))
                RunLog.event("Request add-networks", ssid)
                return
            } catch (e: Exception) {
                RunLog.event("Add-networks unavailable", "${e.javaClass.simpleName}: ${e.message.orEmpty()}")
            }
        }

        connectLocal(ssid)
    }

    /**
     * Reached directly below API R, after add-networks throws, or as the NotSwitched retry. It
     * sets Connecting again because it can be entered from handleConnectResult.
     */
    private fun connectLocal(ssid: String) {
        RunLog.event("Connect via specifier", ssid)
        setState(UiState.Connecting(ssid))
        connector.connectWithSpecifier(ssid) { handleConnectResult(it) }
    }

    /**
     * Turns every connect outcome into a state. On success the page is opened only if the probe
     * reply finds the flow still Probing or Connecting, so a cancel to Idle meanwhile discards it.
     */
    private fun handleConnectResult(result: ConnectResult) {
        when (result) {
            is ConnectResult.Success -> {
                RunLog.event("SoftAP connected")
                setState(UiState.Probing)
                connector.probePrinterWeb { reachable ->
                    RunLog.event("Config page probe", if (reachable) "reachable" else "unreachable")
                    if (uiState is UiState.Probing || uiState is UiState.Connecting) {
                        readPrinterDeviceAsync()
                        openPrinterPage(reachable)
                    }
                }
            }

            // The system accepted the network but stayed elsewhere; the remembered SSID is retried
            // through the specifier. Without one, an uncolored error is shown.
            ConnectResult.NotSwitched -> {
                val pendingSsid = connectingSsid
                RunLog.event("System did not switch to AP")
                if (pendingSsid != null && pendingSsid.isNotBlank()) {
                    connectLocal(pendingSsid)
                } else {
                    setState(UiState.Error(getString(R.string.status_not_on_ap), connectFailure = false))
                }
            }

            is ConnectResult.Failed -> {
                RunLog.event("Connect failed", result.message)
                // The connector's message is shown with connectFailure defaulting to true, so it
                // is wrapped in status_error.
                setState(UiState.Error(result.message))
            }

            ConnectResult.Cancelled -> {
                RunLog.event("Connect cancelled")
                setState(UiState.Idle)
            }
        }
    }

    /**
     * Any one signal is enough. Example: default false, bound true, probe false opens the page;
     * only all three false shows status_not_on_ap.
     */
    private fun openPrinterPage(probeOk: Boolean) {
        val defaultPrinter = connector.isDefaultNetworkPrinter
        val processBound = connector.hasBoundNetwork()
        RunLog.event(
            "Config page entry",
            "defaultPrinter=$defaultPrinter processBound=$processBound probe=$probeOk",
        )
        if (!defaultPrinter && !processBound && !probeOk) {
            setState(UiState.Error(getString(R.string.status_not_on_ap), connectFailure = false))
            return
        }
        openInAppPage()
    }

    /**
     * setState runs twice in this one main-thread call, so OpeningBrowser never reaches the
     * screen. Done is what stays visible while PrinterWebActivity runs and after it returns.
     * Device info is read alongside.
     */
    private fun openInAppPage() {
        RunLog.event("Open config page")
        setState(UiState.OpeningBrowser)
        readPrinterDeviceAsync()
        printerWebLauncher.launch(Intent(this, PrinterWebActivity::class.java))
        setState(UiState.Done(getString(R.string.status_done_in_app)))
    }

    /**
     * No probe runs here. probeOk repeats the session check, so the page opens only when a printer
     * session already exists.
     */
    private fun openBrowserOnly() {
        openPrinterPage(
            probeOk = connector.isDefaultNetworkPrinter || connector.hasBoundNetwork(),
        )
    }

    /**
     * Tells the updater whether the printer network is in use. Its callbacks are marshalled onto
     * the main thread and skipped once the activity is destroyed.
     */
    private fun maybeAutoUpdate() {
        if (!::updater.isInitialized || !::connector.isInitialized) return
        val onPrinterSoftAp =
            connector.isDefaultNetworkPrinter || connector.hasBoundNetwork()
        updater.maybeAutoDownload(
            onPrinterSoftAp,
            { info, file ->
                runOnUiThread {
                    if (!isDestroyed) offerInstall(updater, info, file)
                }
            },
            { message ->
                runOnUiThread {
                    if (!isDestroyed) Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                }
            },
        )
    }

    /**
     * Every guard must pass: objects initialised, not on the printer network, internet over Wi-Fi,
     * and a known device. force passes through unchanged: false from onCreate and onResume, true
     * after returning to scanning.
     */
    private fun maybeSyncFirmware(force: Boolean) {
        if (!::firmwareCatalog.isInitialized || !::connector.isInitialized) return
        // The printer SoftAP has no internet; only sync from a regular Wi-Fi.
        if (connector.isDefaultNetworkPrinter || connector.hasBoundNetwork()) return
        if (!updater.hasInternetWifi()) return
        if (deviceStore.current == null) return
        firmwareCatalog.syncIfDue(force)
    }

    /**
     * Applies the same conditions as maybeSyncFirmware but toasts the reason for refusing, then
     * forces a sync whether or not one is due.
     */
    private fun onDrawerRefreshClick() {
        val canReachCloud = !connector.isDefaultNetworkPrinter &&
            !connector.hasBoundNetwork() &&
            updater.hasInternetWifi()
        if (!canReachCloud) {
            Toast.makeText(this, R.string.drawer_need_internet, Toast.LENGTH_LONG).show()
            return
        }
        if (deviceStore.current == null) {
            Toast.makeText(this, R.string.drawer_no_device, Toast.LENGTH_SHORT).show()
            return
        }
        firmwareCatalog.syncIfDue(true)
        Toast.makeText(this, R.string.drawer_refresh_cloud, Toast.LENGTH_SHORT).show()
    }

    /**
     * A null read is dropped, leaving the store's previous device untouched. setConnected runs on
     * the UI thread and in turn fires drawerListener.
     */
    private fun readPrinterDeviceAsync() {
        if (!::deviceExecutor.isInitialized || deviceExecutor.isShutdown) return
        deviceExecutor.execute {
            val info = PrinterDeviceReader.read() ?: return@execute
            runOnUiThread {
                if (!isDestroyed) deviceStore.setConnected(info)
            }
        }
    }

    /**
     * Rebuilds the whole drawer on each call. The connection label goes by priority: live
     * connection, then cached device, then not connected.
     */
    private fun refreshDrawer() {
        if (!::binding.isInitialized || !::deviceStore.isInitialized) return
        val current = deviceStore.current
        binding.deviceDrawerInclude.drawerConnection.text = when {
            deviceStore.connected -> getString(R.string.drawer_connected)
            current != null -> getString(R.string.drawer_cached)
            else -> getString(R.string.drawer_not_connected)
        }
        binding.deviceDrawerInclude.drawerDeviceId.text =
            current?.deviceId?.takeIf { it.isNotBlank() } ?: getString(R.string.drawer_no_device)

        val model = current?.productModel
        binding.deviceDrawerInclude.drawerModel.apply {
            // A blank or null model hides the row rather than showing an empty label.
            text = if (!model.isNullOrBlank()) getString(R.string.drawer_model, model) else ""
            visibility = if (model.isNullOrBlank()) View.GONE else View.VISIBLE
        }

        val hasPrinterSession = canOpenConfig()
        binding.deviceDrawerInclude.drawerOpenConfig.visibility =
            if (hasPrinterSession) View.VISIBLE else View.GONE

        binding.deviceDrawerInclude.drawerWifiAutoUpdate.apply {
            // Detaching the listener before setting isChecked keeps this programmatic change from
            // counting as a user toggle. The equality check inside also ignores no-op changes.
            setOnCheckedChangeListener(null)
            isChecked = updater.wifiAutoDownloadEnabled
            setOnCheckedChangeListener { _, checked ->
                if (updater.wifiAutoDownloadEnabled == checked) return@setOnCheckedChangeListener
                updater.wifiAutoDownloadEnabled = checked
                Toast.makeText(
                    this@MainActivity,
                    if (checked) R.string.update_auto_on else R.string.update_auto_off,
                    Toast.LENGTH_SHORT,
                ).show()
                // Turning auto-download on triggers an immediate check instead of waiting for the
                // next resume.
                if (checked) maybeAutoUpdate()
            }
        }

        val container = binding.deviceDrawerInclude.drawerComponents
        // Rows are discarded and re-inflated on every refresh, one per FirmwareComponentId.all()
        // entry. A component with no stored state shows dashes.
        container.removeAllViews()
        val inflater = LayoutInflater.from(this)
        FirmwareComponentId.all().forEach { component ->
            val state = deviceStore.components[component]
            val row = inflater.inflate(R.layout.item_firmware_component, container, false)
            row.findViewById<TextView>(R.id.componentName).text = component.label
            row.findViewById<TextView>(R.id.componentLocal).text = getString(
                R.string.drawer_local_version,
                state?.localVersion?.takeIf { it.isNotBlank() } ?: "—",
            )
            row.findViewById<TextView>(R.id.componentAvailable).text = getString(
                R.string.drawer_available_version,
                state?.availableVersion?.takeIf { it.isNotBlank() } ?: "—",
            )
            row.findViewById<TextView>(R.id.componentStatus).text = buildString {
                append(statusLabel(state?.downloadState))
                state?.message?.takeIf { it.isNotBlank() }?.let { append(" · "); append(it) }
            }
            val sw = row.findViewById<SwitchMaterial>(R.id.updateSwitch)
            sw.setOnCheckedChangeListener(null)
            // state?.updateEnabled != false treats a missing state or null as enabled. The switch
            // is disabled until the device has a non-blank ID.
            sw.isChecked = state?.updateEnabled != false
            sw.isEnabled = current?.deviceId?.isNotBlank() == true
            // The device ID is read when the switch is tapped, not when the row is built, so a row
            // built before the device changed still writes to the current one.
            sw.setOnCheckedChangeListener { _, checked ->
                val sn = deviceStore.current?.deviceId ?: return@setOnCheckedChangeListener
                deviceStore.setUpdateEnabled(sn, component, checked)
            }
            container.addView(row)
        }
        refreshSummary()
    }

    /**
     * With no known device it shows the setup steps and hides the connection line and config link.
     * Otherwise it shows the device summary.
     */
    private fun refreshSummary() {
        if (!::binding.isInitialized || !::deviceStore.isInitialized) return
        val current = deviceStore.current
        val hasPrinterSession = canOpenConfig()
        if (current == null) {
            binding.summaryTitle.text = getString(R.string.main_steps_title)
            binding.summaryConnection.visibility = View.GONE
            binding.summaryBody.text = getString(R.string.main_steps)
            binding.summaryOpenConfig.visibility = View.GONE
            return
        }
        binding.summaryTitle.text = getString(R.string.main_printer_title)
        binding.summaryConnection.apply {
            visibility = View.VISIBLE
            // Shows "connected" if either the store says so or a printer session exists right now,
            // even when the store holds only a cached device.
            text = if (deviceStore.connected || hasPrinterSession) {
                getString(R.string.drawer_connected)
            } else {
                getString(R.string.drawer_cached)
            }
        }
        val model = current.productModel
        val id = current.deviceId.takeIf { it.isNotBlank() }
            ?: getString(R.string.drawer_no_device)
        val firmware = getString(
            R.string.main_firmware_line,
            current.hostAppVersion.takeIf { it.isNotBlank() } ?: "—",
            current.hostWebVersion.takeIf { it.isNotBlank() } ?: "—",
            current.printAppVersion.takeIf { it.isNotBlank() } ?: "—",
        )
        // Body is the ID, an optional model line, then the firmware line. Example: ID "SN1" with
        // no model gives "SN1", a newline, then the firmware line, with "—" for each blank
        // version.
        binding.summaryBody.text = buildString {
            append(id)
            if (model.isNotBlank()) {
                appendLine()
                append(getString(R.string.drawer_model, model))
            }
            appendLine()
            append(firmware)
        }
        binding.summaryOpenConfig.visibility =
            if (hasPrinterSession) View.VISIBLE else View.GONE
    }

    /**
     * null and IDLE share the dash placeholder. Every other DownloadState maps to its own fixed
     * label, and the when must cover any new enum value.
     */
    private fun statusLabel(state: DownloadState?): String = when (state) {
        DownloadState.IDLE, null -> "—"
        DownloadState.CHECKING -> "检查中"
        DownloadState.UP_TO_DATE -> "已最新"
        DownloadState.AVAILABLE -> "有更新"
        DownloadState.DOWNLOADING -> "下载中"
        DownloadState.DOWNLOADED -> "已下载"
        DownloadState.FAILED -> "失败"
    }

    private fun showAbout() {
        AlertDialog.Builder(this)
            .setTitle(R.string.menu_about)
            .setMessage(
                getString(
                    R.string.about_message,
                    getString(R.string.app_name),
                    packageManager.getPackageInfo(packageName, 0).versionName,
                ),
            )
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun cancelConnect() {
        RunLog.event("Cancel connect")
        // Any pending connect is dropped before returning to Idle. The toast reuses the cancel
        // button's string.
        connector.cancelPendingConnect(true)
        setState(UiState.Idle)
        Toast.makeText(this, R.string.btn_cancel, Toast.LENGTH_SHORT).show()
    }

    /**
     * Derives every control from the new state plus the live session check. Example: Done with a
     * session shows the primary as "open browser" and cancel as "rescan". Done without one shows
     * "scan" and hides cancel.
     */
    private fun setState(state: UiState) {
        uiState = state
        val showPreview = state == UiState.Scanning
        val canOpenConfig = canOpenConfig()
        val showActionAsScan = state is UiState.Done && canOpenConfig
        val showCancel = state.showCancel || showActionAsScan
        // Scanning sets showProgress, but the spinner is suppressed while the preview is visible.
        binding.progressBar.isVisible = state.showProgress && !showPreview
        binding.qrPreview.isVisible = showPreview
        binding.scanPlaceholder.isVisible = !showPreview
        binding.cancelButton.isVisible = showCancel
        binding.cancelButton.text = when {
            showActionAsScan -> getString(R.string.btn_rescan)
            showPreview -> getString(R.string.btn_cancel_scan)
            else -> getString(R.string.btn_cancel)
        }
        // In-progress states hide the primary button. The row stays only when cancel shows, so
        // OpeningBrowser, which has no cancel, hides the whole row.
        val hideButtons = state == UiState.Scanning || state is UiState.Connecting ||
            state == UiState.Probing || state == UiState.OpeningBrowser
        binding.primaryButton.isVisible = !hideButtons
        binding.buttonRow.isVisible = !hideButtons || showCancel
        binding.primaryButton.isEnabled = state.primaryEnabled
        binding.primaryButton.text = when {
            state is UiState.Error || state is UiState.NoDevice -> getString(R.string.btn_retry)
            showActionAsScan -> getString(R.string.btn_open_browser)
            else -> getString(R.string.btn_scan)
        }
        // The when is exhaustive over the sealed class, so any new UiState subclass must add a
        // status text here.
        binding.statusText.text = when (state) {
            UiState.Idle -> getString(R.string.status_idle)
            UiState.NeedPermission -> getString(R.string.status_need_permission)
            UiState.Scanning -> getString(R.string.status_scanning)
            UiState.NoDevice -> getString(R.string.status_no_device)
            is UiState.PickDevice -> getString(R.string.status_pick)
            is UiState.Connecting -> getString(R.string.status_connecting, state.ssid)
            UiState.Probing -> getString(R.string.status_probing)
            UiState.OpeningBrowser -> getString(R.string.status_opening)
            is UiState.Done -> state.message
            is UiState.Error -> if (state.connectFailure) {
                getString(R.string.status_error, state.message)
            } else {
                state.message
            }
        }
        // The summary is redrawn on every state change so its config link follows the current
        // session.
        refreshSummary()
    }

    /**
     * By default the primary button is enabled, with no progress and no cancel; the in-progress
     * states override all three.
     */
    private sealed class UiState {
        open val primaryEnabled = true
        open val showProgress = false
        open val showCancel = false

        data object Idle : UiState()
        data object NeedPermission : UiState()
        data object Scanning : UiState() {
            override val primaryEnabled = false
            override val showProgress = true
            override val showCancel = true
        }

        data object Probing : UiState() {
            override val primaryEnabled = false
            override val showProgress = true
            override val showCancel = true
        }

        data object OpeningBrowser : UiState() {
            override val primaryEnabled = false
            override val showProgress = true
        }

        data object NoDevice : UiState()
        data class PickDevice(val devices: List<PrinterAp>) : UiState()
        data class Connecting(val ssid: String) : UiState() {
            override val primaryEnabled = false
            override val showProgress = true
            override val showCancel = true
        }

        data class Done(val message: String) : UiState()
        /**
         * code defaults to empty, and only LOCATION_OFF and SSID_HIDDEN change the primary action.
         * connectFailure defaults to true, which wraps the message in status_error.
         */
        data class Error(
            val message: String,
            val code: String = "",
            val connectFailure: Boolean = true,
        ) : UiState()
    }
}
