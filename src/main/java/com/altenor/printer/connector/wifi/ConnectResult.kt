/*
 * Lists the outcomes of a connection attempt, with only Failed carrying a message.
 */
package com.altenor.printer.connector.wifi

sealed class ConnectResult {
    data object Success : ConnectResult()
    data object NotSwitched : ConnectResult()
    data object Cancelled : ConnectResult()
    data class Failed(val message: String) : ConnectResult()
}
