/*
 * Checks PrinterWifiConnector.scan against results set on the shadow WifiManager, and
 * DeviceListAdapter's row binding. scan() sets the results, starts a scan whose two callbacks
 * record either the found list or the error, advances the main looper's clock 13 seconds, and
 * returns both. Grants and the Wi-Fi and location switches stay changed for the rest of a test, so
 * the order of steps in emptyScansAreDiagnosed sets which diagnosis each empty scan should get.
 */
package com.altenor.printer.connector

import android.Manifest
import android.location.LocationManager
import android.net.wifi.ScanResult
import android.os.Looper
import android.os.Process
import android.view.ContextThemeWrapper
import android.widget.FrameLayout
import android.widget.TextView
import com.altenor.printer.connector.ui.DeviceListAdapter
import com.altenor.printer.connector.wifi.PrinterAp
import com.altenor.printer.connector.wifi.PrinterWifiConnector
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ScanTest : Phone() {
    /**
     * Builds the BSSID from the level, so results with different levels get different BSSIDs.
     */
    private fun result(ssid: String, level: Int) = ScanResult().apply { SSID = ssid; this.level = level; BSSID = "02:00:00:00:00:0$level" }

    private fun scan(results: List<ScanResult>): Pair<List<PrinterAp>?, String?> {
        shadowOf(wifi).setScanResults(results)
        var found: List<PrinterAp>? = null
        var error: String? = null
        PrinterWifiConnector(app).scan({ found = it }, { error = it })
        // Moves the looper clock 13 seconds ahead so delayed work in the scan runs before the
        // callbacks are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13))
        return found to error
    }

    @Test
    fun printerApsComeBackDeduplicatedStrongestFirstAndBindIntoRows() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        // Two entries share PRINTER_SSID (-70 and -60) and "Home" does not look like a printer;
        // the expected list drops Home, keeps one PRINTER_SSID entry at -70, and puts C3 at -50
        // first.
        val (found, _) = scan(listOf(result(PRINTER_SSID, -70), result("Home", -30), result("Sample-Printer-C3", -50), result(PRINTER_SSID, -60)))
        assertEquals(listOf("Sample-Printer-C3" to -50, PRINTER_SSID to -70), found!!.map { it.ssid to it.level })

        val clicked = mutableListOf<PrinterAp>()
        val adapter = DeviceListAdapter { clicked += it }.apply { submit(found) }
        // A themed FrameLayout parent lets the row layout inflate with the app theme.
        val holder = adapter.onCreateViewHolder(FrameLayout(ContextThemeWrapper(app, R.style.Theme_AltenorPrinterConnector)), 0)
        // Position 1 is the PRINTER_SSID entry at -70.
        adapter.onBindViewHolder(holder, 1)
        assertEquals(PRINTER_SSID, holder.itemView.findViewById<TextView>(R.id.ssidText).text)
        assertEquals(app.getString(R.string.device_level, -70), holder.itemView.findViewById<TextView>(R.id.levelText).text)
        holder.itemView.performClick()
        // The click should hand back the AP bound to that row.
        assertEquals(listOf(found[1]), clicked)
    }

    @Test
    fun emptyScansAreDiagnosed() {
        wifi.setWifiEnabled(false)
        assertEquals(PrinterWifiConnector.ERROR_WIFI_OFF, scan(emptyList()).second)
        wifi.setWifiEnabled(true)
        assertEquals(PrinterWifiConnector.ERROR_SCAN_EMPTY, scan(emptyList()).second)
        // With only the nearby-Wi-Fi permission, a result with a blank SSID is diagnosed as
        // hidden.
        grant(Manifest.permission.NEARBY_WIFI_DEVICES)
        assertEquals(PrinterWifiConnector.ERROR_SSID_HIDDEN, scan(listOf(result("", -40))).second)
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals(PrinterWifiConnector.ERROR_NO_MATCH, scan(listOf(result("Home", -40))).second)
        // An empty scan with Wi-Fi on and permissions granted falls back to the plain empty-scan
        // error.
        assertEquals(PrinterWifiConnector.ERROR_SCAN_EMPTY, scan(emptyList()).second)
        // Switching location off changes the diagnosis of the same empty scan.
        app.getSystemService(LocationManager::class.java).setLocationEnabledForUser(false, Process.myUserHandle())
        assertEquals(PrinterWifiConnector.ERROR_LOCATION_OFF, scan(emptyList()).second)
    }
}
