/*
 * Runs the drawer's firmware refresh against StubHost's update server. Before MainActivity starts,
 * the printer is read from StubHost and remembered. The checks run on FirmwareCatalog's worker
 * thread, so the tests poll with until while the main looper runs.
 */
package com.altenor.printer.connector

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.altenor.printer.connector.device.PrinterDeviceReader
import com.altenor.printer.connector.device.PrinterDeviceStore
import com.altenor.printer.connector.stubs.StubHost
import com.google.android.material.switchmaterial.SwitchMaterial
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class FirmwareTest : Phone() {
    private lateinit var activity: MainActivity

    /** The printer stand-in's device, read and remembered; the phone back on home Wi-Fi without internet. */
    private fun start(model: String = "ALT-P1") {
        StubHost.printer.productModel = model
        PrinterDeviceStore.get(app).setConnected(PrinterDeviceReader.read()!!)
        joinWifi("Home")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun row(index: Int) = (activity.findViewById<ViewGroup>(R.id.drawerComponents)).getChildAt(index)
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun refresh() = activity.findViewById<View>(R.id.drawerRefreshButton).performClick()

    @Test
    fun refreshDownloadsEnabledUpdatesAndKeepsSwitchedOffOnesOffer() {
        // The newer host_app image, 1.5.0 against the local 1.4.0. The value that hold returns is
        // kept to compare bytes with the downloaded copy.
        val newer = StubHost.updates.hold("firmware/ALT-P1/host_app/1.5.0.bin", ByteArray(3000) { it.toByte() })
        StubHost.updates.hold("firmware/ALT-P1/host_web/2.2.0.bin", byteArrayOf(1, 2, 3))
        StubHost.updates.hold("firmware/ALT-P1/print_app/3.0.2.bin", byteArrayOf(4))
        start()
        // Turns row 1's update switch off, so its offer should be found but not downloaded.
        row(1).findViewById<SwitchMaterial>(R.id.updateSwitch).performClick()
        refresh()
        // Without internet, the refresh only toasts and the first row keeps its placeholder
        // status.
        assertEquals(app.getString(R.string.drawer_need_internet), toast())
        assertEquals("—", row(0).text(R.id.componentStatus))

        joinWifi("Home", internet = true)
        refresh()
        assertEquals(app.getString(R.string.drawer_refresh_cloud), toast())
        // Row 0 reaches its downloaded status, while row 1, switched off, stops at its offered
        // status.
        until { row(0).text(R.id.componentStatus) == "已下载" && row(1).text(R.id.componentStatus) == "有更新" }
        assertEquals(app.getString(R.string.drawer_available_version, "1.5.0"), row(0).text(R.id.componentAvailable))
        assertEquals(app.getString(R.string.drawer_local_version, "1.4.0"), row(0).text(R.id.componentLocal))
        // Only the enabled component was downloaded, under the name built from its id and version.
        assertEquals(listOf("host_app-1.5.0.bin"), File(app.cacheDir, "firmware").list()!!.toList())
        assertTrue(File(app.cacheDir, "firmware/host_app-1.5.0.bin").readBytes().contentEquals(newer.readBytes()))
        assertEquals("已最新", row(2).text(R.id.componentStatus))
        assertFalse(row(1).findViewById<SwitchMaterial>(R.id.updateSwitch).isChecked)

        // Clears the singletons as a new process would, so the switch states must come back from
        // storage.
        endProcess()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(row(1).findViewById<SwitchMaterial>(R.id.updateSwitch).isChecked)
        assertTrue(row(0).findViewById<SwitchMaterial>(R.id.updateSwitch).isChecked)
    }

    @Test
    fun serverErrorShowsFailedWithItsMessage() {
        StubHost.updates.hold("firmware/ALT-P1/host_app/1.5.0.bin", byteArrayOf(1))
        // No firmware is held for ALT-X9, so each check gets a 404.
        start(model = "ALT-X9")
        joinWifi("Home", internet = true)
        refresh()
        // Waits on the last row, then reads the first row's failed status, which carries the HTTP
        // code as its message.
        until { row(2).text(R.id.componentStatus).startsWith("失败") }
        assertEquals("失败 · HTTP 404", row(0).text(R.id.componentStatus))
    }
}
