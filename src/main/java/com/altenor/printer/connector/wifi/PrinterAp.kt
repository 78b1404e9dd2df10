/*
 * Holds one scanned printer access point: its SSID, level and an optional BSSID.
 */
package com.altenor.printer.connector.wifi

data class PrinterAp(
    val ssid: String,
    val level: Int,
    val bssid: String?,
)
