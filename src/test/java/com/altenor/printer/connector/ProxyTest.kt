/*
 * Sends raw HTTP requests over a socket to PrinterHttpProxy on its local port and checks how it
 * forwards them to StubHost's printer at 192.168.4.1. JUnit makes a new instance for each test, so
 * each test gets its own proxy, stopped after it.
 */
package com.altenor.printer.connector

import com.altenor.printer.connector.stubs.StubHost
import com.altenor.printer.connector.wifi.PrinterLink
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ProxyTest : Phone() {
    private val proxy = PrinterHttpProxy()

    @After
    fun stop() = proxy.stop()

    private fun send(request: String): String = Socket("127.0.0.1", proxy.port).use { socket ->
        socket.getOutputStream().write(request.toByteArray())
        // readBytes returns only when the proxy closes the connection, so each request reads one
        // full response.
        socket.getInputStream().readBytes().toString(Charsets.UTF_8)
    }

    @Test
    fun forwardsGetAndPostForThePrinterAndRefusesConnectAndOtherHosts() {
        val get = send("GET http://192.168.4.1/api/system/info HTTP/1.1\r\nHost: 192.168.4.1\r\n\r\n")
        assertTrue(get, get.startsWith("HTTP/1.1 200") && get.contains(StubHost.printer.deviceId))
        // The percent-encoded form reaches the printer decoded, with pw%21 arriving as pw!.
        val form = "ssid=Office&password=pw%21"
        val post = send(
            "POST / HTTP/1.1\r\nHost: 192.168.4.1\r\nContent-Type: application/x-www-form-urlencoded\r\n" +
                "Content-Length: ${form.length}\r\n\r\n$form",
        )
        assertTrue(post, post.startsWith("HTTP/1.1 200") && post.contains("已保存"))
        assertEquals(mapOf("ssid" to "Office", "password" to "pw!"), StubHost.printer.savedForm)
        // CONNECT is answered with 405, and a host other than the printer with 502.
        assertTrue(send("CONNECT 192.168.4.1:443 HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 405"))
        assertTrue(send("GET http://example.com/ HTTP/1.1\r\nHost: example.com\r\n\r\n").startsWith("HTTP/1.1 502"))
    }

    @Test
    fun boundOnlyWithoutTheSoftApAnswers503AfterItsWait() {
        // Bound-only with no SoftAP network present, the proxy waits and then answers 503.
        PrinterLink.boundOnly = true
        val answer = send("GET / HTTP/1.1\r\nHost: 192.168.4.1\r\n\r\n")
        assertTrue(answer, answer.startsWith("HTTP/1.1 503"))
    }
}
