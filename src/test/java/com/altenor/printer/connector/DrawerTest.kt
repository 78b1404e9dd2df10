/*
 * Exercises the main screen's drawer: the about dialog and the run-log entry, the configuration
 * entry that shows only while the phone is on the printer's Wi-Fi, the persisted Wi-Fi auto-update
 * switch, and exit. Each test builds MainActivity itself, so state such as the remembered printer
 * can be set before setup.
 */
package com.altenor.printer.connector

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.altenor.printer.connector.device.PrinterDeviceInfo
import com.altenor.printer.connector.device.PrinterDeviceStore
import com.altenor.printer.connector.update.AppUpdater
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class DrawerTest : Phone() {
    /**
     * Built but not yet created; each test calls setup once its preconditions are in place.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity: MainActivity get() = controller.get()

    @Test
    fun aboutShowsNameAndVersionAndRunLogOpensItsScreen() {
        controller.setup()
        activity.findViewById<View>(R.id.drawerAbout).performClick()
        val message = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text
        // The about text is the app name and the version string 1.0.2, formatted into
        // about_message.
        assertEquals(app.getString(R.string.about_message, app.getString(R.string.app_name), "1.0.2"), message.toString())
        activity.findViewById<View>(R.id.drawerRunLog).performClick()
        assertEquals(RunLogActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun openConfigShowsOnlyWithAPrinterSession() {
        controller.setup()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.drawerOpenConfig).visibility)
        joinWifi(PRINTER_SSID)
        // Pausing and resuming makes the activity read the new Wi-Fi state before the visibility
        // is checked.
        controller.pause().resume()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.drawerOpenConfig).visibility)
    }

    @Test
    fun wifiAutoUpdateSwitchPersistsAndToasts() {
        controller.setup()
        val switch = activity.findViewById<SwitchMaterial>(R.id.drawerWifiAutoUpdate)
        assertTrue(switch.isChecked)
        switch.performClick()
        assertEquals(app.getString(R.string.update_auto_off), toast())
        assertFalse(AppUpdater(app).wifiAutoDownloadEnabled)
        // A fresh activity reads the switch from the saved setting, not from the first activity's
        // view.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(again.findViewById<SwitchMaterial>(R.id.drawerWifiAutoUpdate).isChecked)
    }

    @Test
    fun exitRestoresHomeWifiMarksDisconnectedAndClosesTheTask() {
        // Marked connected before setup, so the drawer starts in the connected state.
        PrinterDeviceStore.get(app).setConnected(PrinterDeviceInfo("SN-1"))
        controller.setup()
        activity.findViewById<View>(R.id.drawerExit).performClick()
        assertFalse(PrinterDeviceStore.get(app).connected)
        // After exit, no network is bound to the process.
        assertNull(cm.boundNetworkForProcess)
        assertTrue(activity.isFinishing)
    }
}
