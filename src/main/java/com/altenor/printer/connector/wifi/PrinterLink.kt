/*
 * Keeps process-wide printer link state: the current Network, a boundOnly flag and two listener
 * lists. Availability listeners hear true or false only when notifyAvailable or notifyLost is
 * called. Binding listeners hear whether a network is set each time network is assigned or clear
 * runs. Copy-on-write lists let listeners be added or removed during a notification.
 */
package com.altenor.printer.connector.wifi

import android.net.Network
import java.util.concurrent.CopyOnWriteArrayList

object PrinterLink {

    @Volatile private var currentNetwork: Network? = null
    private val listeners = CopyOnWriteArrayList<(Boolean) -> Unit>()
    private val bindingListeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

    @Volatile var boundOnly: Boolean = false

    var network: Network?
        get() = currentNetwork
        set(network) {
            currentNetwork = network
            // Assigning the same network again still notifies binding listeners, and assigning
            // null reports false.
            notifyBindingChanged(network != null)
        }

    fun addListener(listener: (Boolean) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (Boolean) -> Unit) {
        listeners.remove(listener)
    }

    fun addBindingListener(listener: (Boolean) -> Unit) {
        bindingListeners.add(listener)
    }

    fun removeBindingListener(listener: (Boolean) -> Unit) {
        bindingListeners.remove(listener)
    }

    fun notifyAvailable() {
        listeners.forEach { it(true) }
    }

    fun notifyLost() {
        listeners.forEach { it(false) }
    }

    fun clear() {
        currentNetwork = null
        boundOnly = false
        notifyBindingChanged(false)
    }

    private fun notifyBindingChanged(bound: Boolean) {
        bindingListeners.forEach { it(bound) }
    }
}
