/*
 * Tests PrinterWebActivity. It loads the printer's page and maps back, the back button and the
 * overflow menu to result codes. It shows JavaScript alerts and confirms as dialogs, and reacts to
 * PrinterLink's loss and recovery of the printer's AP while the link is bound-only. Results are
 * read from the activity's shadow.
 */
package com.altenor.printer.connector

import android.app.Activity
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.webkit.JsResult
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import com.altenor.printer.connector.wifi.PrinterLink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowPopupMenu

class PrinterPageTest : Phone() {
    private fun open(): PrinterWebActivity = Robolectric.buildActivity(PrinterWebActivity::class.java).setup().get()
    private fun PrinterWebActivity.web() = shadowOf(findViewById<WebView>(R.id.printerWeb))
    /**
     * The top bar's background must be a ColorDrawable; its colour shows the link state.
     */
    private fun PrinterWebActivity.barColor() = (findViewById<View>(R.id.topBar).background as ColorDrawable).color
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Idling the main looper after the click lets the dialog's callbacks run before the test
     * checks them.
     */
    private fun click(button: Int) {
        dialog().getButton(button).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }
    private fun PrinterWebActivity.menu(item: Int) {
        findViewById<View>(R.id.overflowButton).performClick()
        // Opens the overflow popup and runs the item as if it had been chosen.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(item, 0)
    }

    @Test
    fun opensThePrinterPageAndBackGoesBackThenClosesKeepingTheAp() {
        val page = open()
        // The page is loaded from the printer's address.
        assertEquals("http://192.168.4.1/", page.web().lastLoadedUrl)
        // While the WebView can go back, back navigates inside it and the activity stays open.
        page.web().setCanGoBack(true)
        page.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, page.web().goBackInvocations)
        assertFalse(page.isFinishing)
        page.web().setCanGoBack(false)
        // With no history left, back closes the page with RESULT_CANCELED.
        page.onBackPressedDispatcher.onBackPressed()
        assertTrue(page.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).resultCode)
    }

    @Test
    fun backButtonReturnsOneAndOverflowRefreshesOrExitsWithTwo() {
        val page = open()
        page.menu(R.id.action_refresh)
        // Refresh reloads the WebView once, and exit sets RESULT_EXIT.
        assertEquals(1, page.web().reloadInvocations)
        page.menu(R.id.action_exit)
        assertEquals(PrinterWebActivity.RESULT_EXIT, shadowOf(page).resultCode)
        // A second page is opened because the first has already finished; its back button gives
        // RESULT_RETURN_MAIN.
        val other = open()
        other.findViewById<View>(R.id.backButton).performClick()
        assertEquals(PrinterWebActivity.RESULT_RETURN_MAIN, shadowOf(other).resultCode)
        assertTrue(other.isFinishing)
    }

    @Test
    fun jsAlertAndConfirmShowDialogsThatConfirmOrCancel() {
        val page = open()
        val confirmed = mutableListOf<Boolean>()
        val chrome = page.web().webChromeClient
        // The alert is consumed, returning true, and its positive button confirms the JsResult.
        assertTrue(chrome.onJsAlert(null, null, "已保存", JsResult { confirmed += it.result }))
        click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf(true), confirmed)
        val question = JsResult { confirmed += it.result }
        assertTrue(chrome.onJsConfirm(null, null, "确定重启？", question))
        click(DialogInterface.BUTTON_NEGATIVE)
        // The confirm's negative button cancels the JsResult.
        assertTrue(shadowOf(question).wasCancelled())
    }

    @Test
    fun boundOnlyApLossWarnsAndOffersReturnWhileItsReturnToasts() {
        val network = ShadowNetwork.newInstance(9)
        PrinterLink.network = network
        PrinterLink.boundOnly = true
        val page = open()
        // Bound-only with a network present, the bar starts in the normal colour.
        assertEquals(app.getColor(R.color.altenor_blue), page.barColor())
        PrinterLink.network = null
        PrinterLink.notifyLost()
        // On loss, the bar turns to the warning colour, a reconnecting toast appears and a dialog
        // opens. until runs the main looper, where the change lands.
        until { page.barColor() == app.getColor(R.color.altenor_softap_warn) }
        assertEquals(app.getString(R.string.web_ap_reconnecting), toast())
        val lost = dialog()
        assertTrue(lost.isShowing)
        PrinterLink.network = network
        PrinterLink.notifyAvailable()
        // Recovery restores the colour, toasts and dismisses that dialog.
        until { page.barColor() == app.getColor(R.color.altenor_blue) }
        assertEquals(app.getString(R.string.web_ap_reconnected), toast())
        assertFalse(lost.isShowing)

        PrinterLink.network = null
        PrinterLink.notifyLost()
        // A second loss opens a new dialog, and its negative button returns to the main screen.
        until { dialog() !== lost }
        click(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(PrinterWebActivity.RESULT_RETURN_MAIN, shadowOf(page).resultCode)
    }
}
