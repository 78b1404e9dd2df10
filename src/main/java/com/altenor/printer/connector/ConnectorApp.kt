/*
 * Starts the run log when the app process starts, then records one event saying whether camera,
 * fine location and, where it applies, nearby Wi‑Fi permissions are currently granted.
 */
package com.altenor.printer.connector

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.altenor.printer.connector.log.RunLog

class ConnectorApp : Application() {
    override fun onCreate() {
        super.onCreate()
        RunLog.install(this)
        // The nearby Wi‑Fi permission exists only from Android 13 (TIRAMISU), so older versions
        // log it as not required.
        val nearby = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            "nearbyWifi=${permission(Manifest.permission.NEARBY_WIFI_DEVICES)}"
        } else {
            "nearbyWifi=not_required"
        }
        RunLog.event(
            "App start",
            "camera=${permission(Manifest.permission.CAMERA)} " +
                "location=${permission(Manifest.permission.ACCESS_FINE_LOCATION)} $nearby",
        )
    }

    private fun permission(name: String): String {
        return if (ContextCompat.checkSelfPermission(this, name) == PackageManager.PERMISSION_GRANTED) {
            "granted"
        } else {
            "denied"
        }
    }
}
