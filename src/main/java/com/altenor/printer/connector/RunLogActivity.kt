/*
 * Shows the run log as one scrolling text block, newest entry first, with a back button and an
 * overflow menu to select all, copy or clear. onCreate draws edge-to-edge, pads the root clear of
 * the system bars, wires both buttons and then fills the text through showEntries. Select-all and
 * copy work on what the text view currently holds, not on RunLog. Clearing asks first, then
 * empties RunLog and calls showEntries again so the empty-state text replaces the log.
 */
package com.altenor.printer.connector

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.text.Selection
import android.text.Spannable
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.altenor.printer.connector.databinding.ActivityRunLogBinding
import com.altenor.printer.connector.log.RunLog

class RunLogActivity : AppCompatActivity() {
    private lateinit var binding: ActivityRunLogBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge(statusBarStyle = SystemBarStyle.dark(getColor(R.color.altenor_blue)))
        super.onCreate(savedInstanceState)
        binding = ActivityRunLogBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The window draws behind the bars, so this adds their insets to the root's own layout
        // padding.
        binding.logRoot.applySystemBarPadding()

        binding.backButton.setOnClickListener { finish() }
        binding.overflowButton.setOnClickListener { anchor -> showOverflowMenu(anchor) }
        showEntries()
    }

    private fun showOverflowMenu(anchor: View) {
        PopupMenu(this, anchor).apply {
            menuInflater.inflate(R.menu.menu_run_log, menu)
            // Each handled item returns true to consume the click, and an unknown id returns
            // false.
            setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.action_select_all -> {
                        selectAllLog()
                        true
                    }
                    R.id.action_copy -> {
                        copyLog()
                        true
                    }
                    R.id.action_clear -> {
                        confirmClear()
                        true
                    }
                    else -> false
                }
            }
            show()
        }
    }

    private fun selectAllLog() {
        val text = binding.logBody.text
        // An empty log shows the same toast that copy uses, and nothing is selected.
        if (text.isNullOrEmpty()) {
            Toast.makeText(this, R.string.log_copy_empty, Toast.LENGTH_SHORT).show()
            return
        }
        binding.logBody.requestFocus()
        // Selection.selectAll needs Spannable text; for other text only the focus changes.
        if (text is Spannable) {
            Selection.selectAll(text)
        }
    }

    private fun copyLog() {
        val fullText = binding.logBody.text?.toString().orEmpty()
        if (fullText.isEmpty()) {
            Toast.makeText(this, R.string.log_copy_empty, Toast.LENGTH_SHORT).show()
            return
        }
        val start = binding.logBody.selectionStart
        val end = binding.logBody.selectionEnd
        // Copy only the selection when there is one, otherwise the whole log.
        val payload = if (start in 0..end && end > start) {
            fullText.substring(start, end)
        } else {
            fullText
        }
        getSystemService(ClipboardManager::class.java).setPrimaryClip(
            ClipData.newPlainText("run-log", payload),
        )
        Toast.makeText(this, R.string.log_copied, Toast.LENGTH_SHORT).show()
    }

    private fun confirmClear() {
        AlertDialog.Builder(this)
            .setMessage(R.string.log_clear_confirm)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.log_clear) { _, _ ->
                RunLog.clear()
                // Rereads the now empty log so the view swaps to the empty-state text.
                showEntries()
            }
            .show()
    }

    private fun showEntries() {
        val entries = RunLog.readNewestFirst()
        val empty = entries.isEmpty()
        binding.emptyText.visibility = if (empty) View.VISIBLE else View.GONE
        binding.logScroll.visibility = if (empty) View.GONE else View.VISIBLE
        // Entries are joined with a blank line between them; an empty log sets the text to an
        // empty string.
        binding.logBody.text = entries.joinToString(separator = "\n\n") { it.displayText() }
    }
}
