/*
 * Holds the last connected printer and the update state of each firmware component, persisting the
 * device record and per-device update toggles in SharedPreferences. One instance per process comes
 * from get(). At construction the last saved device is restored and the component map is built
 * with no download data; setConnected rebuilds it while keeping the available-version and download
 * fields already known. Each change replaces the whole map with a new one and then notifies
 * listeners on the main thread.
 */
package com.altenor.printer.connector.device

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class PrinterDeviceStore(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Guarded by its own lock; notifyChanged iterates a copy.
     */
    private val listeners = mutableListOf<() -> Unit>()

    /**
     * Replaced wholesale and never mutated in place, so a reader always sees one complete map.
     */
    @Volatile var components: Map<FirmwareComponentId, ComponentUpdateState> = emptyMap()
        private set
    /**
     * Property initializers run in declaration order, so this is loaded before init builds the map
     * from it.
     */
    @Volatile var current: PrinterDeviceInfo? = loadLastDevice()
        private set
    /**
     * Starts false even when a previous device was restored.
     */
    @Volatile var connected: Boolean = false
        private set

    init {
        components = buildComponentMap(current, keepCloud = false)
    }

    fun addListener(listener: () -> Unit) {
        synchronized(listeners) { listeners.add(listener) }
    }

    fun removeListener(listener: () -> Unit) {
        synchronized(listeners) { listeners.remove(listener) }
    }

    fun setConnected(info: PrinterDeviceInfo) {
        current = info
        connected = true
        // The device is saved before the map is rebuilt; local versions come from the new info,
        // while keepCloud = true keeps the available-version and download data.
        saveLastDevice(info)
        components = buildComponentMap(info, keepCloud = true)
        notifyChanged()
    }

    /**
     * current and components stay as they were, so the last device remains shown.
     */
    fun markDisconnected() {
        connected = false
        notifyChanged()
    }

    /**
     * The preference is written even when the component is absent from the map, and it is keyed by
     * the given deviceId, not by current.
     */
    fun setUpdateEnabled(deviceId: String, component: FirmwareComponentId, enabled: Boolean) {
        prefs.edit().putBoolean(toggleKey(deviceId, component), enabled).apply()
        val state = components[component] ?: return
        components = components + (component to state.copy(updateEnabled = enabled))
        notifyChanged()
    }

    fun isUpdateEnabled(deviceId: String, component: FirmwareComponentId): Boolean {
        // A toggle that was never set reads as enabled.
        return prefs.getBoolean(toggleKey(deviceId, component), true)
    }

    fun updateComponent(state: ComponentUpdateState) {
        components = components + (state.component to state)
        notifyChanged()
    }

    fun updateComponents(states: List<ComponentUpdateState>) {
        val next = components.toMutableMap()
        // When the list has several states for one component, the last one wins.
        states.forEach { next[it.component] = it }
        components = next
        notifyChanged()
    }

    // keepCloud keeps the available-version/download data already known for each component
    private fun buildComponentMap(
        info: PrinterDeviceInfo?,
        keepCloud: Boolean = false,
    ): Map<FirmwareComponentId, ComponentUpdateState> {
        // Without keepCloud every component starts IDLE with empty download fields.
        val previous = if (keepCloud) components else emptyMap()
        return FirmwareComponentId.all().associateWith { id ->
            val existing = previous[id]
            val localVersion = info?.localVersion(id).orEmpty()
            ComponentUpdateState(
                component = id,
                localVersion = localVersion,
                availableVersion = existing?.availableVersion.orEmpty(),
                downloadUrl = existing?.downloadUrl.orEmpty(),
                checksum = existing?.checksum.orEmpty(),
                fileSize = existing?.fileSize ?: 0L,
                updateEnabled = info?.deviceId?.takeIf { it.isNotBlank() }?.let { deviceId ->
                    isUpdateEnabled(deviceId, id)
                } ?: true,
                downloadState = existing?.downloadState ?: DownloadState.IDLE,
                message = existing?.message.orEmpty(),
            )
        }
    }

    private fun saveLastDevice(info: PrinterDeviceInfo) {
        val json = JSONObject()
            .put("deviceId", info.deviceId)
            .put("productModel", info.productModel)
            .put("hostAppVersion", info.hostAppVersion)
            .put("hostWebVersion", info.hostWebVersion)
            .put("printAppVersion", info.printAppVersion)
            .put("wifiMac", info.wifiMac)
            .put("readAtMillis", info.readAtMillis)
        // apply() writes in the background; the in-memory current is already set.
        prefs.edit().putString(KEY_LAST_DEVICE, json.toString()).apply()
    }

    private fun loadLastDevice(): PrinterDeviceInfo? {
        val raw = prefs.getString(KEY_LAST_DEVICE, null) ?: return null
        return try {
            val json = JSONObject(raw)
            PrinterDeviceInfo(
                deviceId = json.optString("deviceId"),
                productModel = json.optString("productModel"),
                hostAppVersion = json.optString("hostAppVersion"),
                hostWebVersion = json.optString("hostWebVersion"),
                printAppVersion = json.optString("printAppVersion"),
                wifiMac = json.optString("wifiMac"),
                readAtMillis = json.optLong("readAtMillis"),
            ).takeIf { it.deviceId.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }

    private fun notifyChanged() {
        // Copying under the lock lets listeners add or remove themselves during dispatch, and no
        // lock is held while they run.
        val snapshot = synchronized(listeners) { listeners.toList() }
        if (snapshot.isEmpty()) return
        val run = { snapshot.forEach { it() } }
        // On the main thread listeners run at once; from any other thread they are posted to the
        // main looper and run later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run()
        } else {
            mainHandler.post { run() }
        }
    }

    private fun toggleKey(deviceId: String, component: FirmwareComponentId): String {
        // Device "A1" with component id "x" gives "update_enabled_A1_x".
        return "update_enabled_${deviceId}_${component.id}"
    }

    companion object {
        private const val PREFS = "printer_device_store"
        private const val KEY_LAST_DEVICE = "last_device"

        @Volatile private var instance: PrinterDeviceStore? = null

        /**
         * Double-checked locking on the volatile field; the first caller's application context
         * backs the store for the whole process.
         */
        fun get(context: Context): PrinterDeviceStore {
            val existing = instance
            if (existing != null) return existing
            return synchronized(this) {
                val again = instance
                if (again != null) again
                else PrinterDeviceStore(context.applicationContext).also { instance = it }
            }
        }
    }
}
