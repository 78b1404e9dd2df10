/*
 * Starts MainActivity and checks the first screen in two states: a fresh install with nothing
 * granted, and a printer remembered from an earlier connection. Each test reads the status, the
 * summary card's title, connection label and body, and in the first case the "App start" entry in
 * RunLog.
 */
package com.altenor.printer.connector

import android.Manifest
import android.view.View
import android.widget.TextView
import com.altenor.printer.connector.device.PrinterDeviceInfo
import com.altenor.printer.connector.device.PrinterDeviceStore
import com.altenor.printer.connector.log.RunLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class StartTest : Phone() {
    @Test
    fun newInstallShowsPermissionStateAndSetupSteps() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.status_need_permission), activity.findViewById<TextView>(R.id.statusText).text)
        assertEquals(app.getString(R.string.main_steps_title), activity.findViewById<TextView>(R.id.summaryTitle).text)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.summaryConnection).visibility)
        // The list is newest first, so last() is the oldest entry, expected to be the start
        // record.
        val start = RunLog.readNewestFirst().last()
        assertEquals("App start", start.event)
        // Nothing is granted here, so each of the three permissions reads as denied.
        assertEquals("camera=denied location=denied nearbyWifi=denied", start.detail)
    }

    @Test
    fun rememberedPrinterShowsItsCard() {
        grant(Manifest.permission.CAMERA)
        PrinterDeviceStore.get(app).setConnected(PrinterDeviceInfo("SN-7", "ALT-P1", "1.4.0", "", "3.0.2"))
        // Saving and then marking the printer disconnected leaves a cached record, so the card
        // should show the cached label.
        PrinterDeviceStore.get(app).markDisconnected()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.main_printer_title), activity.findViewById<TextView>(R.id.summaryTitle).text)
        assertEquals(app.getString(R.string.drawer_cached), activity.findViewById<TextView>(R.id.summaryConnection).text)
        val body = activity.findViewById<TextView>(R.id.summaryBody).text.toString()
        // The empty fourth value passed to PrinterDeviceInfo is expected to show as a dash.
        assertTrue(body, body.startsWith("SN-7\n型号：ALT-P1\n主机 1.4.0 · 界面 — · 打印 3.0.2"))
    }
}
