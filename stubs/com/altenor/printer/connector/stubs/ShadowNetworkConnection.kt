/*
 * Stand-in for the phone's network stack, which the host (Robolectric) does not give: there
 * android.net.Network.openConnection(url) hands back Android's own connection, which fails on
 * connect with NoSuchMethodError and ignores the JVM's proxy setting. This shadow opens the URL
 * through the JVM's own connection instead, so a request bound to the printer's network reaches
 * the stand-ins in StubHost as it would reach the printer. Registered in robolectric.properties.
 */
package com.altenor.printer.connector.stubs

import android.net.Network
import java.net.URL
import java.net.URLConnection
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class ShadowNetworkConnection : ShadowNetwork() {
    @Implementation
    fun openConnection(url: URL): URLConnection = url.openConnection()
}
