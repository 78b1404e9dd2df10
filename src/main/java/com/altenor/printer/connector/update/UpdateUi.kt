/*
 * Runs a manual app update from an Activity. It first requires Wi-Fi with internet, then asks the
 * AppUpdater for a check result. When a new version is available, it shows the notes and starts an
 * asynchronous download. A finished download leads to an install prompt, which opens the
 * install-permission settings if installing is not allowed or fails. Each updater callback is
 * moved onto the UI thread before it touches toasts or dialogs.
 */
package com.altenor.printer.connector.update

import android.app.Activity
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.altenor.printer.connector.R
import java.io.File

/** 在 Activity 中复用的手动检查更新流程。 */
fun Activity.runManualUpdateCheck(updater: AppUpdater) {
    // Stops before any check while hasInternetWifi reports false, so checkManual is not called in
    // that case.
    if (!updater.hasInternetWifi()) {
        Toast.makeText(this, R.string.update_need_internet, Toast.LENGTH_LONG).show()
        return
    }
    Toast.makeText(this, R.string.update_checking, Toast.LENGTH_SHORT).show()
    // Outcomes are handled through runOnUiThread so toasts and dialogs are created on the UI
    // thread whichever thread the callback uses; Busy, UpToDate and Failed only show a toast, and
    // only Available continues the flow.
    updater.checkManual { outcome ->
        runOnUiThread {
            when (outcome) {
                AppUpdater.CheckOutcome.Busy ->
                    Toast.makeText(this, R.string.update_busy, Toast.LENGTH_SHORT).show()

                AppUpdater.CheckOutcome.UpToDate ->
                    Toast.makeText(
                        this,
                        getString(
                            R.string.update_up_to_date,
                            packageManager.getPackageInfo(packageName, 0).versionName,
                        ),
                        Toast.LENGTH_SHORT,
                    ).show()

                is AppUpdater.CheckOutcome.Failed ->
                    Toast.makeText(
                        this,
                        getString(R.string.update_check_failed, outcome.message),
                        Toast.LENGTH_LONG,
                    ).show()

                is AppUpdater.CheckOutcome.Available ->
                    confirmDownload(updater, outcome.info)
            }
        }
    }
}

fun Activity.confirmDownload(updater: AppUpdater, info: AppUpdater.UpdateInfo) {
    // Null, empty or whitespace-only notes fall back to the fixed default text, so the dialog
    // message never shows a blank notes part.
    val notes = info.notes?.takeIf { it.isNotBlank() } ?: "有可用更新。"
    val current = packageManager.getPackageInfo(packageName, 0).versionName
    AlertDialog.Builder(this)
        .setTitle(getString(R.string.update_found_title, info.version))
        .setMessage(getString(R.string.update_found_message, current, notes))
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(R.string.update_download) { _, _ ->
            Toast.makeText(
                this,
                getString(R.string.update_downloading, info.version),
                Toast.LENGTH_SHORT,
            ).show()
            // The download starts only after the user presses the download button. Its Result is
            // unpacked on the UI thread: success leads to offerInstall with the downloaded file,
            // and failure shows the exception message or, when that is null, the exception's class
            // name.
            updater.downloadAsync(info) { result ->
                runOnUiThread {
                    result.onSuccess { file -> offerInstall(updater, info, file) }
                    result.onFailure { e ->
                        Toast.makeText(
                            this,
                            getString(R.string.update_download_failed, e.message ?: e.javaClass.simpleName),
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
            }
        }
        .show()
}

fun Activity.offerInstall(updater: AppUpdater, info: AppUpdater.UpdateInfo, file: File) {
    AlertDialog.Builder(this)
        .setTitle(R.string.update_ready_title)
        .setMessage(getString(R.string.update_ready_message, info.version))
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(R.string.update_install) { _, _ ->
            if (!updater.canInstallPackages()) {
                // When installing packages is not permitted, the install is not attempted; the
                // user is sent to the settings screen and must press install again afterwards.
                Toast.makeText(this, R.string.update_install_permission, Toast.LENGTH_LONG).show()
                updater.openInstallPermissionSettings()
                return@setPositiveButton
            }
            // A false return from install is handled the same way as missing permission, with the
            // same toast and settings screen.
            if (!updater.install(file)) {
                Toast.makeText(this, R.string.update_install_permission, Toast.LENGTH_LONG).show()
                updater.openInstallPermissionSettings()
            }
        }
        .show()
}
