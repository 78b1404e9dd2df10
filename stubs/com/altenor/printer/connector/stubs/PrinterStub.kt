/*
 * Stand-in for the printer (a device that can't be had here): its small web server at
 * http://192.168.4.1/, reached through StubHost. It serves what the app reads: the device info, the
 * AT32 print-board version and the plain config page, whose form posts it keeps.
 * Its device values are its settings: the fields below, each defaulting to a system property
 * printer.<name> when one is given, so a run can describe another printer.
 */
package com.altenor.printer.connector.stubs

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import org.json.JSONObject

class PrinterStub {
    var deviceId: String = setting("device_id", "ALT-P1-000123")
    var productModel: String = setting("product_model", "ALT-P1")
    var firmwareVersion: String = setting("firmware_version", "1.4.0")
    var webImageVersion: String = setting("web_image_version", "2.1.0")

    /** What /api/system/info says of the print board; null or "unknown" sends the app to the AT32 call. */
    var at32FirmwareVersion: String? = setting("at32_firmware_version", "3.0.2")

    /** What /api/at32/firmware-version says; blank when the print board does not answer. */
    var at32Online: String = setting("at32_online_version", "3.0.2")
    var wifiMac: String = setting("wifi_mac", "A0:B1:C2:D3:E4:F5")

    /** The fields of the config page's form, as last posted. */
    @Volatile var savedForm: Map<String, String> = emptyMap()

    fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when {
            exchange.requestMethod == "GET" && path == "/api/system/info" -> json(
                exchange,
                JSONObject()
                    .put("device_id", deviceId)
                    .put("product_model", productModel)
                    .put("firmware_version", firmwareVersion)
                    .put("web_image_version", webImageVersion)
                    .put("at32_firmware_version", at32FirmwareVersion ?: JSONObject.NULL)
                    .put("wifi_mac", wifiMac),
            )
            exchange.requestMethod == "GET" && path == "/api/at32/firmware-version" -> json(
                exchange,
                JSONObject()
                    .put("firmware_version", at32Online.ifBlank { "unknown" })
                    .put("online", at32Online.isNotBlank()),
            )
            exchange.requestMethod == "GET" && path == "/" -> page(exchange, "")
            exchange.requestMethod == "POST" && path == "/" -> {
                val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                savedForm = body.split('&').filter { '=' in it }.associate {
                    val (key, value) = it.split('=', limit = 2)
                    key to URLDecoder.decode(value, "UTF-8")
                }
                page(exchange, "<p>已保存</p>")
            }
            else -> send(exchange, 404, "text/plain", "not found".toByteArray())
        }
    }

    private fun page(exchange: HttpExchange, notice: String) {
        val ssid = savedForm["ssid"].orEmpty()
        val html = """
            <!doctype html><html><head><meta charset="utf-8"><title>$productModel</title></head><body>
            <h1>$productModel $deviceId</h1>$notice
            <form method="post" action="/">
            <label>Wi-Fi <input name="ssid" value="$ssid"></label>
            <label>密码 <input name="password" type="password"></label>
            <button type="submit">保存</button>
            </form></body></html>
        """.trimIndent()
        send(exchange, 200, "text/html; charset=utf-8", html.toByteArray())
    }

    private fun json(exchange: HttpExchange, body: JSONObject) =
        send(exchange, 200, "application/json", body.toString().toByteArray())

    private companion object {
        fun setting(name: String, default: String): String = System.getProperty("printer.$name", default)
    }
}
