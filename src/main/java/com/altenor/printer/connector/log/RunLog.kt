/*
 * Keeps a bounded on-device event log as JSON lines. install chooses the file and wraps the
 * default uncaught-exception handler. event serializes an entry, appends it and trims the file to
 * the newest 400 lines, and readNewestFirst parses the lines back into Entry objects. Every file
 * access goes through one lock, so appends, trims, reads and clear never interleave. Until install
 * runs, event and readNewestFirst do nothing because the file reference is still null.
 */
package com.altenor.printer.connector.log

import android.app.Application
import android.os.Build
import com.altenor.printer.connector.BuildConfig
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Local run log. Appends one compact JSON line per event to app-private storage
 * and trims the file to the newest lines.
 */
object RunLog {

    private const val FILE_NAME = "run-log.jsonl"
    private const val MAX_LINES = 400
    private const val MAX_DETAIL = 300

    /**
     * Null until install; event, readNewestFirst and clear all treat null as not installed.
     */
    private var file: File? = null
    /**
     * Set outside the lock after the file is chosen, so an event logged in between carries an
     * empty version.
     */
    @Volatile private var version = ""
    private val lock = Any()

    /** One log entry. */
    data class Entry(
        val timeMillis: Long,
        val event: String,
        val detail: String,
        val version: String,
        val androidRelease: String,
        val sdk: Int,
        val model: String,
    ) {
        // Builds a block of three or four lines: timestamp, event name, the detail only when it is
        // not blank, then version, Android release, API level and model together on one line.
        fun displayText(): String {
            val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(Date(timeMillis))
            val meta = "$version · Android $androidRelease (API $sdk) · $model"
            return if (detail.isBlank()) "$ts\n$event\n$meta"
            else "$ts\n$event\n$detail\n$meta"
        }
    }

    /** Call once at app start. Also installs an uncaught-exception hook. */
    fun install(app: Application) {
        // Checking and setting the file under the lock makes every later call return early, so the
        // handler below is installed at most once.
        synchronized(lock) { if (file != null) return; file = File(app.filesDir, FILE_NAME) }
        version = app.packageManager.getPackageInfo(app.packageName, 0).versionName.orEmpty()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            event(
                "Uncaught exception",
                "${error.javaClass.simpleName}: ${error.message ?: ""} @ ${thread.name} ${stack(error)}",
            )
            // Chaining to the earlier handler keeps the platform's normal crash handling after the
            // entry is written.
            previous?.uncaughtException(thread, error)
        }
    }

    fun event(name: String, detail: String = "") {
        // The JSON is built outside the lock. The name is capped at 80 characters, and the detail
        // is scrubbed before it is cut to 300, so truncation cannot split the hidden value and
        // slip past the replacement.
        val json = JSONObject()
            .put("t", System.currentTimeMillis())
            .put("e", name.take(80))
            .put("d", scrub(detail).take(MAX_DETAIL))
            .put("v", version)
            .put("r", Build.VERSION.RELEASE ?: "")
            .put("s", Build.VERSION.SDK_INT)
            .put("m", deviceModel())
            .toString()
        synchronized(lock) {
            val target = file ?: return
            try {
                target.appendText(json + "\n")
                // Trimming after every append rereads the whole file, which stays small because it
                // never holds much more than 400 lines.
                trim(target)
            } catch (_: Exception) {
                // Best-effort only; a log failure must never affect the real flow.
            }
        }
    }

    fun readNewestFirst(): List<Entry> = synchronized(lock) {
        val target = file ?: return emptyList()
        if (!target.exists()) return emptyList()
        // Lines are stored oldest first, so reversing gives newest first; lines that fail to parse
        // are dropped.
        return target.readLines().mapNotNull { parse(it) }.asReversed()
    }

    fun clear() {
        synchronized(lock) {
            try { file?.delete() } catch (_: Exception) {}
        }
    }

    private fun trim(target: File) {
        val lines = target.readLines().filter { it.isNotBlank() }
        if (lines.size <= MAX_LINES) return
        target.writeText(lines.takeLast(MAX_LINES).joinToString("\n", postfix = "\n"))
    }

    private fun parse(line: String): Entry? = try {
        val o = JSONObject(line)
        // getLong throws when the time key is missing or not numeric, so such a line yields null;
        // the other keys fall back to empty strings or zero.
        Entry(
            timeMillis = o.getLong("t"),
            event = o.optString("e"),
            detail = o.optString("d"),
            version = o.optString("v"),
            androidRelease = o.optString("r"),
            sdk = o.optInt("s"),
            model = o.optString("m"),
        )
    } catch (_: Exception) {
        null
    }

    /** Keeps the default login out of every recorded event. */
    private fun scrub(text: String): String {
        val login = BuildConfig.AP_PASSWORD
        // Every occurrence of the configured build value becomes three asterisks. An empty value
        // skips replacement, since an empty search string would match everywhere.
        return if (login.isNotEmpty() && text.contains(login)) text.replace(login, "***") else text
    }

    private fun deviceModel(): String {
        val manufacturer = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        return when {
            model.isEmpty() -> manufacturer
            manufacturer.isEmpty() -> model
            // A model such as "Maker M1" from manufacturer "maker" is kept as is instead of
            // becoming "maker Maker M1".
            model.startsWith(manufacturer, ignoreCase = true) -> model
            else -> "$manufacturer $model"
        }
    }

    /**
     * Only the top six frames are kept, each as simple class name, method and line number, joined
     * by vertical bars.
     */
    private fun stack(error: Throwable): String =
        error.stackTrace.take(6).joinToString(" | ") {
            "${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}"
        }
}
