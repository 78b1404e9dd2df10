/*
 * Decides whether an SSID names a printer hotspot by cleaning it and then testing for the prefix,
 * ignoring case.
 */
package com.altenor.printer.connector.wifi

object SsidMatcher {
    /** 打印机热点 SSID 前缀 */
    val prefix: String
        get() = "Sample-Printer-"

    fun isPrinterAp(ssid: String?): Boolean {
        val clean = cleanSsid(ssid)
        if (clean.isEmpty()) return false
        return clean.startsWith(prefix, ignoreCase = true)
    }

    fun cleanSsid(ssid: String?): String {
        if (ssid.isNullOrBlank()) return ""
        var s = ssid.trim().trim('\u0000')
        // Quotes are removed only when both ends have one, so a value with a single leading quote
        // keeps it.
        if (s.startsWith("\"") && s.endsWith("\"")) {
            s = s.removeSurrounding("\"")
        }
        // Any value containing "unknown ssid" in any case counts as no SSID.
        if (s.contains("unknown ssid", ignoreCase = true)) return ""
        return s.trim()
    }
}
