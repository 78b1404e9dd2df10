/*
 * Holds one firmware component's update data as immutable values. Every field but the component
 * defaults to empty or zero, with updates enabled and the download idle.
 */
package com.altenor.printer.connector.device

data class ComponentUpdateState(
    val component: FirmwareComponentId,
    val localVersion: String = "",
    val availableVersion: String = "",
    val downloadUrl: String = "",
    val checksum: String = "",
    val fileSize: Long = 0L,
    val updateEnabled: Boolean = true,
    val downloadState: DownloadState = DownloadState.IDLE,
    val message: String = "",
)
