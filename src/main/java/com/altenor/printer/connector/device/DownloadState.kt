/*
 * Lists the stages an update download can be in, from IDLE.
 */
package com.altenor.printer.connector.device

enum class DownloadState {
    IDLE,
    CHECKING,
    UP_TO_DATE,
    AVAILABLE,
    DOWNLOADING,
    DOWNLOADED,
    FAILED,
}
