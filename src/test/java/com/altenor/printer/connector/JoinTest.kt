/*
 * Walks MainActivity through joining the printer's access point after a scanned code: the
 * add-networks screen, the fallback network-specifier request, the printer page and the page's
 * results. Each test starts on home Wi-Fi with internet, with camera and location permission
 * granted, and plays the system's side through Robolectric shadows. Reaching the AP opens
 * PrinterWebActivity and reads the printer into PrinterDeviceStore, which the drawer shows.
 */
package com.altenor.printer.connector

import android.Manifest
import android.app.Activity
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.TextView
import com.altenor.printer.connector.device.PrinterDeviceStore
import com.altenor.printer.connector.stubs.StubHost
import com.altenor.printer.connector.wifi.PrinterLink
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

class JoinTest : Phone() {
    private lateinit var activity: MainActivity

    @Before
    fun open() {
        grant(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        joinWifi("Home", internet = true)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun status() = activity.findViewById<TextView>(R.id.statusText).text.toString()
    private fun drawer(id: Int) = activity.findViewById<TextView>(id).text.toString()
    /**
     * Advances the main looper's clock, running delayed tasks such as retries and timeouts.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** The system add-networks screen answers; the phone is then on [ssid]. */
    private fun addNetworksAnswer(result: Int, ssid: String) {
        // Asserts that the app started the add-networks screen, switches the phone to ssid, then
        // hands the result back. The app then sees the Wi-Fi state it would see after the screen
        // closes.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals("android.settings.WIFI_ADD_NETWORKS", request.intent.action)
        joinWifi(ssid)
        shadowOf(activity).receiveResult(request.intent, result, null)
    }

    /**
     * single() fails unless exactly one callback is registered.
     */
    private fun specifierCallback(): ConnectivityManager.NetworkCallback =
        shadowOf(cm).networkCallbacks.single()

    private fun assertPrinterPageOpened() {
        until {
            // Drains started activities until one is the printer page; the status must then show
            // done.
            generateSequence { shadowOf(activity).nextStartedActivity }
                .any { it.component?.className == PrinterWebActivity::class.java.name }
        }
        assertEquals(app.getString(R.string.status_done_in_app), status())
    }

    @Test
    fun wifiOffAfterScannedCodeIsAnError() {
        // Wi-Fi is switched off before the code is scanned.
        wifi.setWifiEnabled(false)
        activity.scanned("WIFI:T:WPA;S:$PRINTER_SSID;P:12345678;;")
        assertEquals(app.getString(R.string.status_error, app.getString(R.string.status_wifi_off)), status())
    }

    @Test
    fun alreadyOnTheApOpensThePageDirectly() {
        // Already on the printer's AP, so a bare SSID opens the page without the add-networks
        // screen.
        joinWifi(PRINTER_SSID)
        activity.scanned(PRINTER_SSID)
        assertEquals(PrinterWebActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun addNetworksJoinReadsTheDeviceIntoDrawerAndSummaryAndKeepsItCached() {
        // The printer reports unknown as its at32 firmware version and 3.0.9 online; the summary's
        // last part below shows 3.0.9.
        StubHost.printer.at32FirmwareVersion = "unknown"
        StubHost.printer.at32Online = "3.0.9"
        activity.scanned("WIFI:T:WPA;S:$PRINTER_SSID;P:12345678;;")
        assertEquals(app.getString(R.string.status_connecting, PRINTER_SSID), status())
        addNetworksAnswer(Activity.RESULT_OK, PRINTER_SSID)
        assertPrinterPageOpened()
        // Joined through add-networks, so the link is not marked bound-only.
        assertFalse(PrinterLink.boundOnly)
        until { drawer(R.id.drawerDeviceId) == StubHost.printer.deviceId }
        assertEquals(app.getString(R.string.drawer_connected), drawer(R.id.drawerConnection))
        assertEquals(app.getString(R.string.drawer_model, "ALT-P1"), drawer(R.id.drawerModel))
        assertTrue(drawer(R.id.summaryBody).endsWith("主机 1.4.0 · 界面 2.1.0 · 打印 3.0.9"))

        // After a simulated restart, the drawer shows the cached device instead of a live
        // connection.
        endProcess()
        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.drawer_cached), restarted.findViewById<TextView>(R.id.drawerConnection).text)
        assertEquals(StubHost.printer.deviceId, restarted.findViewById<TextView>(R.id.drawerDeviceId).text)
    }

    @Test
    fun notSwitchedRetriesThroughTheSpecifierWhichBindsAndReconnectsAfterALoss() {
        activity.scanned(PRINTER_SSID)
        // The screen answers OK but the phone stays on Home, so the app must retry through a
        // network specifier.
        addNetworksAnswer(Activity.RESULT_OK, "Home")
        // Five seconds pass before the specifier's callback is looked up.
        idleFor(5)
        val network = ShadowNetwork.newInstance(41)
        specifierCallback().onAvailable(network)
        assertPrinterPageOpened()
        // The specifier's network is bound to the whole process, and PrinterLink marks the link
        // bound-only.
        assertEquals(network, cm.boundNetworkForProcess)
        assertTrue(PrinterLink.boundOnly)
        until { PrinterDeviceStore.get(app).connected }

        val heard = mutableListOf<Boolean>()
        PrinterLink.addListener { heard += it }
        // Losing the network clears PrinterLink.network at once.
        specifierCallback().onLost(network)
        assertEquals(null, PrinterLink.network)
        idleFor(2)
        // Two seconds later, exactly one specifier callback is registered again.
        assertNotNull("a reconnect request", specifierCallback())
        idleFor(8)
        // Over the next eight seconds, listeners hear only the single loss and no recovery.
        assertEquals(listOf(false), heard)
    }

    @Test
    fun refusedScreenIsAnError() {
        activity.scanned(PRINTER_SSID)
        addNetworksAnswer(Activity.RESULT_CANCELED, "Home")
        // A cancelled add-networks screen ends in an error status carrying that message.
        assertEquals(app.getString(R.string.status_error, "User did not confirm SoftAP"), status())
    }

    @Test
    fun cancelDuringConnectReturnsToIdle() {
        activity.scanned(PRINTER_SSID)
        // Cancel while connecting returns to idle and toasts the cancel label.
        activity.findViewById<TextView>(R.id.cancelButton).performClick()
        assertEquals(app.getString(R.string.status_idle), status())
        assertEquals(app.getString(R.string.btn_cancel), toast())
    }

    @Test
    fun pageResultsRereadOrRestoreHomeWifiOrExit() {
        joinWifi(PRINTER_SSID)
        // Each call scans again and returns the page intent that the activity started for a
        // result.
        fun openPage(): android.content.Intent {
            activity.scanned(PRINTER_SSID)
            return shadowOf(activity).nextStartedActivityForResult.intent
        }
        // A cancelled page makes the app read the printer again, which marks it connected.
        shadowOf(activity).receiveResult(openPage(), Activity.RESULT_CANCELED, null)
        until { PrinterDeviceStore.get(app).connected }
        // RESULT_RETURN_MAIN marks the printer disconnected and restarts scanning.
        shadowOf(activity).receiveResult(openPage(), PrinterWebActivity.RESULT_RETURN_MAIN, null)
        assertFalse(PrinterDeviceStore.get(app).connected)
        assertEquals(app.getString(R.string.status_scanning), status())
        // RESULT_EXIT finishes the activity.
        shadowOf(activity).receiveResult(openPage(), PrinterWebActivity.RESULT_EXIT, null)
        assertTrue(activity.isFinishing)
    }
}
