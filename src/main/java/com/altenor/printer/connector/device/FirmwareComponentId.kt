/*
 * Lists three firmware components, each with a string id and a display label.
 */
package com.altenor.printer.connector.device

enum class FirmwareComponentId(val id: String, val label: String) {
    HOST_APP("host_app", "主机固件"),
    HOST_WEB("host_web", "主机界面镜像"),
    PRINT_APP("print_app", "打印固件");

    companion object {
        /**
         * Returns a new list of the entries in declaration order.
         */
        fun all(): List<FirmwareComponentId> = entries.toList()
    }
}
