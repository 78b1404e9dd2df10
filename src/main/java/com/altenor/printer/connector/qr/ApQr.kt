/*
 * Turns scanned QR text into a printer access-point SSID. Wi-Fi join payloads are split on
 * unescaped semicolons and the S: field is taken, while any other text is searched for the printer
 * prefix and otherwise used whole. The result is cleaned and returned only when SsidMatcher
 * accepts it as a printer AP; otherwise the result is null.
 */
package com.altenor.printer.connector.qr

import com.altenor.printer.connector.wifi.SsidMatcher

object ApQr {
    fun parse(raw: String?): String? {
        val text = raw.orEmpty().trim()
        if (text.isEmpty()) return null

        val ssid = when {
            text.startsWith("WIFI:", ignoreCase = true) -> wifiSsid(text)
            else -> embeddedSsid(text) ?: text
        }

        val cleaned = SsidMatcher.cleanSsid(ssid)
        return cleaned.takeIf(SsidMatcher::isPrinterAp)
    }

    private fun embeddedSsid(text: String): String? {
        val prefix = Regex.escape(SsidMatcher.prefix)
        // The match runs up to the first whitespace and loses surrounding commas, semicolons or
        // periods.
        return Regex("(?i)$prefix\\S+").find(text)?.value?.trim(',', ';', '.')
    }

    private fun wifiSsid(payload: String): String? {
        val body = payload.substring(payload.indexOf(':') + 1)
        val fields = mutableListOf<String>()
        val current = StringBuilder()
        var escaped = false

        // A backslash makes the next character literal, so "S:ab\;c;P:x;;" yields the fields
        // "S:ab;c", "P:x" and an empty one, and the SSID is "ab;c".
        body.forEach { char ->
            when {
                escaped -> {
                    current.append(char)
                    escaped = false
                }
                char == '\\' -> escaped = true
                char == ';' -> {
                    fields.add(current.toString())
                    current.clear()
                }
                else -> current.append(char)
            }
        }
        if (current.isNotEmpty()) fields.add(current.toString())

        return fields.firstOrNull { it.startsWith("S:") }?.substring(2)
    }
}
