/*
 * Checks an update server for each firmware component of the printer held in PrinterDeviceStore,
 * and downloads offered images whose update switch is on. syncIfDue gates a round on a stored
 * last-sync time and an in-flight flag, then runs sync for every component in turn on one worker
 * thread. sync publishes each step to the store as a new state: CHECKING, then the result of
 * check, then DOWNLOADING and finally DOWNLOADED or FAILED, so the drawer can show progress. check
 * turns the server's JSON reply into a state, and download writes the image under
 * cacheDir/firmware and verifies its SHA-256 before keeping it.
 */
package com.altenor.printer.connector.device

import android.content.Context
import com.altenor.printer.connector.BuildConfig
import com.altenor.printer.connector.log.RunLog
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Cloud firmware catalog for the remembered printer: asks the update server, per firmware
 * component, whether a newer firmware than the local version exists, and downloads the ones whose
 * update switch is on into `cacheDir/firmware/`. Every change goes through [PrinterDeviceStore],
 * which redraws the drawer on the main thread.
 */
class FirmwareCatalog(context: Context) {

    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val store = PrinterDeviceStore.get(app)
    /**
     * One thread, so components are checked and downloaded one after another, never in parallel.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Set while a round runs; a syncIfDue call during a round returns without queueing another.
     */
    private val busy = AtomicBoolean(false)

    /**
     * Asks the worker to stop, interrupting a round in progress.
     */
    fun release() {
        io.shutdownNow()
    }

    /** Unless [force], a sync younger than SYNC_INTERVAL_MS is not repeated. */
    fun syncIfDue(force: Boolean) {
        val now = System.currentTimeMillis()
        // Example: with the 6-hour interval, an unforced call 5 hours after the last stored sync
        // returns here, while a forced call skips this check. The default of 0 lets the first call
        // ever pass.
        if (!force && now - prefs.getLong(KEY_LAST_SYNC, 0L) < SYNC_INTERVAL_MS) return
        val device = store.current ?: return
        // compareAndSet claims the round atomically, so two callers on different threads cannot
        // both start one.
        if (!busy.compareAndSet(false, true)) return
        // The time is stored when the round starts, not when it ends, so a round that fails still
        // delays the next unforced one.
        prefs.edit().putLong(KEY_LAST_SYNC, now).apply()
        io.execute {
            try {
                FirmwareComponentId.all().forEach { sync(device, it) }
            } finally {
                // Cleared in finally so an exception from a component does not leave later calls
                // blocked.
                busy.set(false)
            }
        }
    }

    private fun sync(device: PrinterDeviceInfo, id: FirmwareComponentId) {
        // A component not yet in the store starts from the device's local version.
        val known = store.components[id]
            ?: ComponentUpdateState(component = id, localVersion = device.localVersion(id))
        // The message of an earlier failure is cleared for this round.
        val state = known.copy(downloadState = DownloadState.CHECKING, message = "")
        store.updateComponent(state)
        val checked = try {
            check(device, state)
        } catch (e: Exception) {
            // Exceptions from the network, the connection or JSON parsing all end as FAILED,
            // carrying the exception's class and message.
            state.copy(downloadState = DownloadState.FAILED, message = failure(e))
        }
        store.updateComponent(checked)
        // A component whose switch is off stays AVAILABLE and is not downloaded.
        if (checked.downloadState != DownloadState.AVAILABLE) return
        // Only an AVAILABLE state reaches here; the per-device switch then decides whether it is
        // downloaded.
        if (!store.isUpdateEnabled(device.deviceId, id)) return
        store.updateComponent(checked.copy(downloadState = DownloadState.DOWNLOADING))
        val done = try {
            download(checked)
            RunLog.event("Firmware download done", "${id.id} ${checked.availableVersion}")
            checked.copy(downloadState = DownloadState.DOWNLOADED)
        } catch (e: Exception) {
            RunLog.event("Firmware download failed", "${id.id} ${failure(e)}")
            checked.copy(downloadState = DownloadState.FAILED, message = failure(e))
        }
        store.updateComponent(done)
    }

    private fun check(device: PrinterDeviceInfo, state: ComponentUpdateState): ComponentUpdateState {
        // The component id is appended as it is, while the device id, model and local version are
        // URL-encoded.
        val url = buildString {
            append(BASE)
            append("/firmware-updates/check?")
            append("device_id=").append(encode(device.deviceId))
            append("&product_model=").append(encode(device.productModel))
            append("&component=").append(state.component.id)
            append("&current_version=").append(encode(state.localVersion))
        }
        RunLog.event("Check firmware", "${state.component.id} current=${state.localVersion}")
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 12_000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
        }
        try {
            val code = conn.responseCode
            // Error replies are read from errorStream, which can be null and then gives an empty
            // body.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                RunLog.event("Check firmware failed", "${state.component.id} HTTP $code")
                return state.copy(downloadState = DownloadState.FAILED, message = "HTTP $code")
            }
            val j = JSONObject(body)
            val version = j.optString("version")
            // A missing has_update counts as false, so a reply without it marks the component
            // UP_TO_DATE.
            if (!j.optBoolean("has_update", false)) {
                return state.copy(availableVersion = version, downloadState = DownloadState.UP_TO_DATE)
            }
            var downloadUrl = j.optString("download_url")
            // A relative download_url is made absolute against BASE with a trailing /api/v1
            // removed. For example, a BASE of origin/api/v1 and a path of /f.bin give
            // origin/f.bin.
            if (downloadUrl.startsWith("/")) {
                downloadUrl = BASE.removeSuffix("/api/v1") + downloadUrl
            }
            RunLog.event("Firmware available", "${state.component.id} $version")
            // optString and optLong give an empty string and 0 for missing fields.
            return state.copy(
                availableVersion = version,
                downloadUrl = downloadUrl,
                checksum = j.optString("checksum"),
                fileSize = j.optLong("file_size"),
                downloadState = DownloadState.AVAILABLE,
            )
        } finally {
            conn.disconnect()
        }
    }

    private fun download(state: ComponentUpdateState): File {
        val dir = File(app.cacheDir, "firmware").apply { mkdirs() }
        val name = "${state.component.id}-${state.availableVersion}.bin"
        // Characters other than letters, digits, dot, underscore and hyphen become underscores. So
        // host_app-1.5 beta/2.bin is written as host_app-1.5_beta_2.bin, and a version cannot add
        // a path separator. A file with the same name is overwritten.
        val out = File(dir, name.replace(Regex("[^A-Za-z0-9._-]"), "_"))
        val conn = (URL(state.downloadUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 60_000
            requestMethod = "GET"
        }
        try {
            val code = conn.responseCode
            // A non-2xx reply throws, and sync records it as FAILED.
            if (code !in 200..299) throw IllegalStateException("Download HTTP $code")
            conn.inputStream.use { input -> out.outputStream().use { input.copyTo(it) } }
        } finally {
            conn.disconnect()
        }
        // The whole file is hashed and formatted as 64 lowercase hex digits, two per byte.
        val sha256 = MessageDigest.getInstance("SHA-256").digest(out.readBytes())
            .joinToString("") { "%02x".format(it) }
        // The comparison ignores case, so an upper-case checksum from the server still matches. On
        // a mismatch the file is deleted before the throw, so no unverified image stays in the
        // cache.
        if (!sha256.equals(state.checksum, ignoreCase = true)) {
            out.delete()
            throw IllegalStateException("Checksum mismatch")
        }
        return out
    }

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Example: IllegalStateException("Checksum mismatch") becomes "IllegalStateException: Checksum
     * mismatch"; a null message leaves only the class name and the colon.
     */
    private fun failure(e: Exception): String = "${e.javaClass.simpleName}: ${e.message.orEmpty()}"

    companion object {
        private const val BASE = BuildConfig.UPDATE_API_BASE
        private const val PREFS = "firmware_catalog"
        private const val KEY_LAST_SYNC = "last_sync_at"
        /**
         * 6 hours, or 21,600,000 ms.
         */
        private const val SYNC_INTERVAL_MS = 6 * 60 * 60 * 1000L
    }
}
