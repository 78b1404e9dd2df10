/*
 * Reads the printer's identity and firmware versions from its HTTP API and turns them into a
 * PrinterDeviceInfo, or null on any failure. read() requests the system info and, when the AT32
 * version in it is missing or a placeholder, makes a second request through
 * fetchAt32FirmwareVersion. Both requests get their connection from open(), which uses
 * PrinterLink.network when it is set, gives none when boundOnly is set without a network, and
 * otherwise uses the default route. Every outcome is logged through RunLog.event, and the calls
 * block on network I/O.
 */
package com.altenor.printer.connector.device

import com.altenor.printer.connector.BuildConfig
import com.altenor.printer.connector.log.RunLog
import com.altenor.printer.connector.wifi.PrinterLink
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object PrinterDeviceReader {

    private const val BASE_URL = BuildConfig.PRINTER_WEB_URL

    fun read(): PrinterDeviceInfo? {
        val url = URL("${BASE_URL.trimEnd('/')}/api/system/info")
        // Checked before open() so this case gets its own log entry; open() would also return null
        // here.
        if (PrinterLink.network == null && PrinterLink.boundOnly) {
            RunLog.event("Read device info failed", "AP unbound")
            return null
        }

        val connection = open(url) ?: return null
        connection.connectTimeout = 6000
        connection.readTimeout = 8000
        connection.requestMethod = "GET"
        connection.setRequestProperty("Accept", "application/json")
        connection.useCaches = false
        try {
            val code = connection.responseCode
            // The error body is still read when the code is not 2xx, but it is then discarded; a
            // null stream becomes "".
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                RunLog.event("Read device info failed", "HTTP $code")
                return null
            }

            // An empty or non-JSON body throws here, and the catch below turns that into null.
            val json = JSONObject(text)
            // optString gives "" for a missing key, so a missing or blank device_id rejects the
            // whole record.
            val deviceId = json.optString("device_id").trim()
            if (deviceId.isEmpty()) {
                RunLog.event("Read device info", "No Device ID")
                return null
            }
            // A value of "unknown" cleans to "" and triggers the second request; a value such as
            // "1.2" skips it.
            val at32Firmware = cleanVersion(json, "at32_firmware_version")
                .ifEmpty { fetchAt32FirmwareVersion() }
            val info = PrinterDeviceInfo(
                deviceId = deviceId,
                productModel = json.optString("product_model").trim(),
                hostAppVersion = json.optString("firmware_version").trim(),
                hostWebVersion = json.optString("web_image_version").trim(),
                printAppVersion = at32Firmware,
                wifiMac = json.optString("wifi_mac").trim(),
            )
            RunLog.event(
                "Device info read",
                "${info.deviceId} host=${info.hostAppVersion} web=${info.hostWebVersion} print=${info.printAppVersion.ifBlank { "-" }}",
            )
            return info
        } catch (e: Exception) {
            RunLog.event("Read device info failed", "${e.javaClass.simpleName}: ${e.message.orEmpty()}")
            return null
        } finally {
            // Runs on every return path, including the early returns inside try.
            connection.disconnect()
        }
    }

    /**
     * Gives "" instead of null on every failure, so read() still builds info with an empty
     * printAppVersion.
     */
    private fun fetchAt32FirmwareVersion(): String {
        val url = URL("${BASE_URL.trimEnd('/')}/api/at32/firmware-version")
        val connection = open(url) ?: return ""
        connection.connectTimeout = 6000
        connection.readTimeout = 8000
        connection.requestMethod = "GET"
        connection.setRequestProperty("Accept", "application/json")
        connection.useCaches = false
        try {
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                RunLog.event("Read AT32 version failed", "HTTP $code")
                return ""
            }

            val json = JSONObject(text)
            val version = cleanVersion(json, "firmware_version")
            if (version.isEmpty()) {
                RunLog.event(
                    "Read AT32 version",
                    "unavailable online=${json.optBoolean("online", false)}",
                )
            } else {
                RunLog.event("Read AT32 version", version)
            }
            return version
        } catch (e: Exception) {
            RunLog.event("Read AT32 version failed", "${e.javaClass.simpleName}: ${e.message.orEmpty()}")
            return ""
        } finally {
            connection.disconnect()
        }
    }

    /**
     * isNull covers a missing key and a JSON null; the string checks catch the literal text, so "
     * Unknown " or "NULL" both yield "".
     */
    private fun cleanVersion(json: JSONObject, key: String): String {
        if (json.isNull(key)) return ""
        val value = json.optString(key).trim()
        if (value.isEmpty() || value.equals("null", ignoreCase = true) || value.equals("unknown", ignoreCase = true)) {
            return ""
        }
        return value
    }

    /**
     * A bound network is preferred; boundOnly without one yields null, and only otherwise is the
     * default route used.
     */
    private fun open(url: URL): HttpURLConnection? {
        val network = PrinterLink.network
        return when {
            network != null -> network.openConnection(url) as HttpURLConnection
            PrinterLink.boundOnly -> null
            else -> url.openConnection() as HttpURLConnection
        }
    }
}
