package com.altenor.printer.connector

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.altenor.printer.connector.log.RunLog
import com.altenor.printer.connector.stubs.StubHost
import com.altenor.printer.connector.update.AppUpdater
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class UpdateTest : Phone() {
    private val apps = "apps/${AppUpdater.APP_KEY}"

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?
    private fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    private fun press(button: Int) {
        dialog()!!.getButton(button).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }
    /** Gives a check that should not have started the time to show itself. */
    private fun settle() {
        // A real-time pause lets work on other threads go on, which idling the looper alone does
        // not.
        Thread.sleep(300)
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }
    private fun checkFromDrawer(activity: MainActivity) =
        activity.findViewById<View>(R.id.drawerCheckUpdate).performClick()

    @Test
    fun manualCheckNeedsInternetWifiAndTellsUpToDateOrFailure() {
        val activity = start()
        checkFromDrawer(activity)
        // No Wi-Fi is joined yet, so the check stops before asking the server.
        assertEquals(app.getString(R.string.update_need_internet), toast())
        joinWifi("Home", internet = true)
        StubHost.updates.hold("$apps/1.0.2.apk", byteArrayOf(1))
        checkFromDrawer(activity)
        until { toast() == app.getString(R.string.update_up_to_date, "1.0.2") }
        File(StubHost.updates.root, apps).deleteRecursively()
        checkFromDrawer(activity)
        until { toast() == app.getString(R.string.update_check_failed, "HTTP 404") }
    }

    @Test
    fun foundUpdateDownloadsCheckedThenInstallsThroughTheFileProviderOrAsksPermission() {
        joinWifi("Home", internet = true)
        // Switches automatic download off so only the drawer check brings up the dialog.
        AppUpdater(app).wifiAutoDownloadEnabled = false
        val apk = StubHost.updates.hold("$apps/1.1.0.apk", ByteArray(5000) { (it % 7).toByte() }, notes = "修复连接问题")
        val activity = start()
        checkFromDrawer(activity)
        until { dialog()?.isShowing == true }
        assertEquals(app.getString(R.string.update_found_title, "1.1.0"), dialog()!!.title())
        press(DialogInterface.BUTTON_POSITIVE)
        until { dialog()!!.title() == app.getString(R.string.update_ready_title) }
        val file = File(app.cacheDir, "updates/1.1.0.apk")
        assertTrue(file.readBytes().contentEquals(apk.readBytes()))

        // Without install permission, install should show a toast and open the unknown-sources
        // settings for the app.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.update_install_permission), toast())
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        press(DialogInterface.BUTTON_POSITIVE)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The cached file should be shared through the FileProvider as updates/1.1.0.apk.
        assertEquals("content://com.altenor.printer.connector.fileprovider/updates/1.1.0.apk", install.data.toString())
    }

    @Test
    fun wifiAutoDownloadOffersInstallAtStartButNotWhenOffOrWithinSixHours() {
        joinWifi("Home", internet = true)
        StubHost.updates.hold("$apps/1.2.0.apk", byteArrayOf(9, 9))
        start()
        // On Wi-Fi with automatic download on, starting alone should reach the ready dialog with
        // no click.
        until { dialog()?.title() == app.getString(R.string.update_ready_title) }
        assertTrue(File(app.cacheDir, "updates/1.2.0.apk").isFile)

        // Clears the log so a second check would show up; the second start comes right after the
        // first, inside the six hours.
        RunLog.clear()
        start()
        settle()
        assertTrue(RunLog.readNewestFirst().none { it.event == "Check update" })
    }

    @Test
    fun wifiAutoDownloadSwitchedOffAsksNothing() {
        joinWifi("Home", internet = true)
        StubHost.updates.hold("$apps/1.2.0.apk", byteArrayOf(9, 9))
        AppUpdater(app).wifiAutoDownloadEnabled = false
        start()
        settle()
        // With automatic download off, no dialog appears and no check is logged.
        assertNull(dialog())
        assertTrue(RunLog.readNewestFirst().none { it.event == "Check update" })
    }
}
