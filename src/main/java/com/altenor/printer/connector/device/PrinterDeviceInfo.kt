/*
 * Holds the identity and firmware versions read from one printer; readAtMillis defaults to the
 * time of construction.
 */
package com.altenor.printer.connector.device

data class PrinterDeviceInfo(
    val deviceId: String,
    val productModel: String = "",
    val hostAppVersion: String = "",
    val hostWebVersion: String = "",
    val printAppVersion: String = "",
    val wifiMac: String = "",
    val readAtMillis: Long = System.currentTimeMillis(),
) {
    /**
     * The when covers every enum entry, so adding a component fails to compile until it is mapped
     * here; a version that was never set comes back as an empty string.
     */
    fun localVersion(component: FirmwareComponentId): String = when (component) {
        FirmwareComponentId.HOST_APP -> hostAppVersion
        FirmwareComponentId.HOST_WEB -> hostWebVersion
        FirmwareComponentId.PRINT_APP -> printAppVersion
    }
}
