/*
 * Checks a remote update endpoint for a newer build, downloads its APK into the app cache and
 * hands it to the system package installer. Manual checks, background Wi‑Fi downloads and explicit
 * downloads all run on one single-thread executor and share the busy flag. At most one job runs at
 * a time, and a competing request gets Busy, a failed Result or is dropped. checkOnce turns the
 * server JSON into UpdateInfo, download fetches and verifies the file, and install starts the
 * installer only once the user has allowed installs from this app. A timestamp in shared
 * preferences limits background attempts to one per six hours.
 */
package com.altenor.printer.connector.update

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import com.altenor.printer.connector.BuildConfig
import com.altenor.printer.connector.log.RunLog
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * In-app updates:
 *
 * - **Manual check**: check → download → install.
 * - **WiFi auto-download**: when an internet-capable Wi‑Fi is up (not the printer network)
 *   and `has_update`, download in the background; install stays **manual**.
 * - APK lands in `cacheDir/updates/`; install via [FileProvider] + package installer.
 */
class AppUpdater(context: Context) {

    /**
     * The application context is kept so the updater never holds on to a shorter-lived context
     * passed in by the caller.
     */
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Every network call runs on this one worker thread, and the callbacks of jobs that have
     * started run here too, not on the caller's thread.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Claimed by compareAndSet in each entry point and cleared when that job ends, so two threads
     * cannot start jobs at the same moment.
     */
    private val busy = AtomicBoolean(false)

    /**
     * Reads as on when the preference has never been written.
     */
    var wifiAutoDownloadEnabled: Boolean
        get() = prefs.getBoolean(KEY_WIFI_AUTO, true)
        set(v) {
            prefs.edit().putBoolean(KEY_WIFI_AUTO, v).apply()
            RunLog.event("WiFi auto-download", if (v) "on" else "off")
        }

    data class UpdateInfo(
        val version: String,
        val downloadUrl: String,
        val filename: String,
        val fileSize: Long?,
        val checksum: String?,
        val notes: String?,
        val mandatory: Boolean,
    )

    sealed class CheckOutcome {
        data object UpToDate : CheckOutcome()
        data class Available(val info: UpdateInfo) : CheckOutcome()
        data class Failed(val message: String) : CheckOutcome()
        data object Busy : CheckOutcome()
    }

    /**
     * Interrupts any running job and stops the worker; later calls that queue work would be
     * rejected by the stopped executor, so call this last.
     */
    fun release() {
        io.shutdownNow()
    }

    /** Active network is Wi‑Fi with the Internet capability. */
    fun hasInternetWifi(): Boolean {
        val cm = app.getSystemService(ConnectivityManager::class.java) ?: return false
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return false
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false
        // Validation is not required; INTERNET alone is accepted.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ||
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** Manual check: polls server; does not download. */
    fun checkManual(onResult: (CheckOutcome) -> Unit) {
        // A second request while a job runs gets Busy at once, on the caller's thread, and nothing
        // is queued.
        if (!busy.compareAndSet(false, true)) {
            onResult(CheckOutcome.Busy)
            return
        }
        io.execute {
            val outcome = try {
                checkOnce()
            } catch (e: Throwable) {
                CheckOutcome.Failed("${e.javaClass.simpleName}: ${e.message.orEmpty()}")
            }
            // The flag is cleared before the callback, so the callback can call downloadAsync
            // straight away without getting a busy failure.
            busy.set(false)
            onResult(outcome)
        }
    }

    /**
     * Background Wi‑Fi auto-download: when enabled and on an internet Wi‑Fi that is not the printer network.
     * [onReady] fires on the worker thread.
     */
    fun maybeAutoDownload(
        onPrinterNetwork: Boolean,
        onReady: (UpdateInfo, File) -> Unit,
        onMessage: (String) -> Unit = {},
    ) {
        if (!wifiAutoDownloadEnabled) return
        if (onPrinterNetwork) return
        if (!hasInternetWifi()) return
        val now = System.currentTimeMillis()
        val last = prefs.getLong(KEY_LAST_AUTO, 0L)
        // With no stored time the default of 0 lets the first call through; a call five hours
        // after the last attempt returns here.
        if (now - last < AUTO_INTERVAL_MS) return
        if (!busy.compareAndSet(false, true)) return
        // The time is saved before the check runs, so a failed or up-to-date check also waits a
        // full interval before the next attempt.
        prefs.edit().putLong(KEY_LAST_AUTO, now).apply()

        io.execute {
            try {
                when (val r = checkOnce()) {
                    is CheckOutcome.Available -> {
                        RunLog.event("Auto update found", r.info.version)
                        onMessage("正在下载 ${r.info.version} …")
                        val file = download(r.info)
                        RunLog.event("Auto download done", r.info.version)
                        onReady(r.info, file)
                    }
                    is CheckOutcome.UpToDate ->
                        RunLog.event("Auto update check", "up to date")
                    is CheckOutcome.Failed ->
                        RunLog.event("Auto update check failed", r.message)
                    is CheckOutcome.Busy -> Unit
                }
            } catch (e: Exception) {
                RunLog.event("Auto update failed", "${e.javaClass.simpleName}: ${e.message.orEmpty()}")
            } finally {
                // Runs even when download or onReady throws, so a failed background job never
                // leaves the updater stuck busy.
                busy.set(false)
            }
        }
    }

    /**
     * Download selected update. Delivers the APK file to [onDone].
     */
    fun downloadAsync(info: UpdateInfo, onDone: (Result<File>) -> Unit) {
        if (!busy.compareAndSet(false, true)) {
            onDone(Result.failure(IllegalStateException("busy")))
            return
        }
        io.execute {
            // HTTP errors, checksum mismatches and IO errors from download all arrive at onDone as
            // a failed Result instead of escaping the worker.
            val r = runCatching { download(info) }
            busy.set(false)
            onDone(r)
        }
    }

    /** Open system installer for [file]. */
    fun install(file: File): Boolean {
        // False means either no file or no install permission; canInstallPackages tells the two
        // apart and openInstallPermissionSettings lets the user grant it.
        if (!file.isFile) return false
        val canInstall = app.packageManager.canRequestPackageInstalls()
        if (!canInstall) return false
        // The authority must belong to a FileProvider declared for this package whose shared paths
        // include the updates cache folder, or getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(
            app,
            "${app.packageName}.fileprovider",
            file,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The read grant lets the installer open the content URI; NEW_TASK is needed because
            // the activity is started from a non-activity context.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return try {
            app.startActivity(intent)
            RunLog.event("Start install", file.name)
            true
        } catch (e: Exception) {
            RunLog.event("Start install failed", e.javaClass.simpleName)
            false
        }
    }

    fun openInstallPermissionSettings() {
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${app.packageName}"),
        ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        try {
            app.startActivity(intent)
        } catch (_: Exception) {
        }
    }

    fun canInstallPackages(): Boolean = app.packageManager.canRequestPackageInstalls()

    private fun checkOnce(): CheckOutcome {
        // Trailing slashes are trimmed so the appended path never contains a double slash.
        val base = BuildConfig.UPDATE_API_BASE.trimEnd('/')
        // The installed versionName goes to the server as current_version, and the server alone
        // decides whether has_update is true.
        val current = app.packageManager.getPackageInfo(app.packageName, 0).versionName
        val url = buildString {
            append(base)
            append("/desktop-app-updates/check?")
            append("app_key=").append(APP_KEY)
            append("&platform=").append(PLATFORM)
            append("&current_version=").append(current)
        }
        RunLog.event("Check update", "current=$current")
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 12_000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
        }
        try {
            val code = conn.responseCode
            // The error body is read as well, but for non-2xx codes only the status code reaches
            // the returned Failed message.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                return CheckOutcome.Failed("HTTP $code")
            }
            val j = JSONObject(body)
            // A response without has_update counts as up to date.
            if (!j.optBoolean("has_update", false)) {
                RunLog.event("Check update", "up to date")
                return CheckOutcome.UpToDate
            }
            val version = j.optString("version").orEmpty()
            var downloadUrl = j.optString("download_url").orEmpty()
            // A relative path is joined to the host part of the API base: a base ending in
            // "/api/v1" plus "/files/a.apk" drops "/api/v1" and then appends "/files/a.apk".
            if (downloadUrl.startsWith("/")) {
                downloadUrl = base.removeSuffix("/api/v1") + downloadUrl
            }
            if (version.isBlank() || downloadUrl.isBlank()) {
                return CheckOutcome.Failed("Missing version or download URL")
            }
            val info = UpdateInfo(
                version = version,
                downloadUrl = downloadUrl,
                filename = j.optString("filename").ifBlank { "update-$version.apk" },
                fileSize = j.optLong("file_size").takeIf { it > 0 },
                checksum = j.optString("checksum").takeIf { it.isNotBlank() },
                notes = j.optString("release_notes").takeIf { it.isNotBlank() },
                mandatory = j.optBoolean("is_mandatory", false),
            )
            RunLog.event("Update available", "${info.version} size=${info.fileSize ?: 0L}")
            return CheckOutcome.Available(info)
        } finally {
            conn.disconnect()
        }
    }

    private fun download(info: UpdateInfo): File {
        val dir = File(app.cacheDir, "updates").apply { mkdirs() }
        // Any character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, so "app v2/1.apk" becomes "app_v2_1.apk" and stays inside the updates
        // folder.
        val fileName = info.filename.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val out = File(dir, fileName)
        // A cached file whose hash matches is returned without any network request; with no
        // checksum the file is always fetched again and overwritten.
        if (out.isFile && info.checksum != null) {
            if (sha256(out).equals(info.checksum, ignoreCase = true)) return out
        }
        RunLog.event("Download start", info.version)
        val conn = (URL(info.downloadUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 60_000
            requestMethod = "GET"
            // Redirects to another URL on the same protocol are followed, so a download URL that
            // redirects still reaches the file.
            instanceFollowRedirects = true
        }
        try {
            val code = conn.responseCode
            if (code !in 200..299) {
                throw IllegalStateException("Download HTTP $code")
            }
            conn.inputStream.use { input ->
                out.outputStream().use { output -> input.copyTo(output) }
            }
            val cs = info.checksum
            // A file that fails verification is deleted before the exception, so a bad APK is
            // never left behind for install.
            if (cs != null && !sha256(out).equals(cs, ignoreCase = true)) {
                out.delete()
                throw IllegalStateException("Checksum mismatch")
            }
            return out
        } finally {
            conn.disconnect()
        }
    }

    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { stream ->
            val buf = ByteArray(8192)
            while (true) {
                val n = stream.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, 64 characters in all; callers compare
        // ignoring case, so uppercase server checksums also match.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        /**
         * Sent with PLATFORM in every check query to tell the server which app and platform are
         * asking.
         */
        const val APP_KEY = "altenor-printer-connector-android"
        const val PLATFORM = "android"

        private const val PREFS = "app_updater"
        private const val KEY_WIFI_AUTO = "wifi_auto_download"
        private const val KEY_LAST_AUTO = "last_auto_check_at"
        /**
         * 6 × 60 × 60 × 1000 = 21,600,000 ms, six hours between background attempts.
         */
        private const val AUTO_INTERVAL_MS = 6 * 60 * 60 * 1000L
    }
}
