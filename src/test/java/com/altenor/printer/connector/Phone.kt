package com.altenor.printer.connector

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Looper
import com.altenor.printer.connector.device.PrinterDeviceStore
import com.altenor.printer.connector.log.RunLog
import com.altenor.printer.connector.stubs.StubHost
import com.altenor.printer.connector.wifi.PrinterLink
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo

/**
 * Base of the app's tests: plays the phone's part through Robolectric's shadows, starts the
 * stand-ins from stubs/, and clears the app's process-wide singletons after each test, as a new
 * process would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class Phone {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val cm: ConnectivityManager get() = app.getSystemService(ConnectivityManager::class.java)
    val wifi: WifiManager get() = app.getSystemService(WifiManager::class.java)

    @Before
    fun startStubs() {
        StubHost.start()
        StubHost.reset()
    }

    @After
    fun endProcess() {
        PrinterLink.clear()
        Thread.setDefaultUncaughtExceptionHandler(null)
        listOf(RunLog::class.java to "file", PrinterDeviceStore::class.java to "instance").forEach { (type, name) ->
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /** The active network becomes Wi-Fi [ssid], with or without internet. */
    fun joinWifi(ssid: String, internet: Boolean = false): Network {
        val network = cm.activeNetwork!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        if (internet) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).setTransportInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(ssid) })
        shadowOf(cm).setNetworkCapabilities(network, caps)
        return network
    }

    /** Runs the main looper until [done] holds, while the app's worker threads finish. */
    fun until(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    companion object {
        const val PRINTER_SSID = "Sample-Printer-A1B2"
    }
}

/** Starts a QR scan and hands [raw] to the activity where CameraX's analyzer delivers decoded text. */
fun MainActivity.scanned(raw: String) {
    MainActivity::class.java.getDeclaredMethod("startQrScan").apply { isAccessible = true }.invoke(this)
    MainActivity::class.java.getDeclaredMethod("onQrCode", String::class.java)
        .apply { isAccessible = true }.invoke(this, raw)
}
