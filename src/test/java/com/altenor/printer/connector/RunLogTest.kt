/*
 * Drives the run log screen and the RunLog store under Robolectric. The first test writes two
 * events, opens RunLogActivity, then works its overflow menu: copy a selection, select all, copy
 * again, and clear after confirming. The second test fills the store past its limit and feeds an
 * exception to the default uncaught handler, then reads the entries back newest first.
 */
package com.altenor.printer.connector

import android.content.ClipboardManager
import android.content.DialogInterface
import android.text.Selection
import android.text.Spannable
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.altenor.printer.connector.log.RunLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

class RunLogTest : Phone() {
    private fun open(): RunLogActivity = Robolectric.buildActivity(RunLogActivity::class.java).setup().get()
    private fun RunLogActivity.body() = findViewById<TextView>(R.id.logBody)
    /**
     * Clicks the overflow button before picking the item, because
     * ShadowPopupMenu.getLatestPopupMenu() only finds a popup once it has been shown.
     */
    private fun RunLogActivity.menu(item: Int) {
        findViewById<View>(R.id.overflowButton).performClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(item, 0)
    }
    /**
     * Reads the first item of the primary clip; the !! fails the test when nothing was copied.
     */
    private fun clipboard() = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun showsNewestFirstSelectsCopiesAndClearsAfterConfirm() {
        RunLog.event("Older")
        RunLog.event("Newest", "detail")
        val log = open()
        val text = log.body().text.toString()
        // indexOf gives -1 for a missing string, so the range check fails if either entry is
        // absent, and passes only when the newest entry, with its detail on the next line, comes
        // before "Older".
        assertTrue(text, text.indexOf("Newest\ndetail") in 0 until text.indexOf("Older"))
        assertEquals(View.GONE, log.findViewById<View>(R.id.emptyText).visibility)

        // Selects the first 10 characters, so the copy that follows should put only those on the
        // clipboard.
        Selection.setSelection(log.body().text as Spannable, 0, 10)
        log.menu(R.id.action_copy)
        assertEquals(text.substring(0, 10), clipboard())
        assertEquals(app.getString(R.string.log_copied), toast())
        log.menu(R.id.action_select_all)
        log.menu(R.id.action_copy)
        assertEquals(text, clipboard())

        log.menu(R.id.action_clear)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs what the confirm click queued on the main looper before the views are checked.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, log.findViewById<View>(R.id.emptyText).visibility)
        assertEquals(View.GONE, log.findViewById<View>(R.id.logScroll).visibility)
        log.menu(R.id.action_copy)
        // With the log cleared, copy shows its empty-log toast instead of copying.
        assertEquals(app.getString(R.string.log_copy_empty), toast())
    }

    @Test
    fun keepsTheNewest400LinesHidesTheApPasswordAndLogsCrashes() {
        // Clears first so entries from another test don't change the count.
        RunLog.clear()
        repeat(405) { RunLog.event("Step $it") }
        // Expects the 8-digit password to be stored as *** while the SSID stays readable.
        RunLog.event("Join", "ssid=$PRINTER_SSID pass=12345678")
        // Calls the default handler directly; the expected entry is "Uncaught exception" with the
        // simple class name, message and " @ ".
        Thread.getDefaultUncaughtExceptionHandler()!!
            .uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val entries = RunLog.readNewestFirst()
        assertEquals(400, entries.size)
        assertEquals("Uncaught exception", entries[0].event)
        assertTrue(entries[0].detail, entries[0].detail.startsWith("IllegalStateException: boom @ "))
        assertEquals("ssid=$PRINTER_SSID pass=***", entries[1].detail)
        // 405 steps + Join + crash = 407 entries; keeping 400 drops the oldest 7 (Step 0 to Step
        // 6), so Step 7 is last.
        assertEquals("Step 7", entries.last().event)
    }
}
