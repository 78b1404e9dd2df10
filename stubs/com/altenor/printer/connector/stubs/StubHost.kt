/*
 * Stand-in for the network between the phone and the two outside servers that can't be had here:
 * the printer's web server (http://192.168.4.1/) and the update server (http://203.0.113.41:7022).
 * One small HTTP server on 127.0.0.1, at the port of the JVM's own HTTP proxy setting
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=N, set by surefire and the start command). The app's
 * plain URL.openConnection() then sends its absolute request line here ("GET
 * http://192.168.4.1/api/system/info HTTP/1.1"), and the stand-in of the host that it names answers.
 */
package com.altenor.printer.connector.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.Executors

object StubHost {
    const val PRINTER_HOST = "192.168.4.1"
    const val UPDATE_HOST = "203.0.113.41"

    /** The printer stand-in; its device values are its settings. */
    var printer = PrinterStub()

    /** The update server stand-in, answering from the files under its folder. */
    var updates = UpdateServerStub(Files.createTempDirectory("update-server").toFile())

    private var server: HttpServer? = null

    /** Starts once per JVM; later calls only return. */
    @Synchronized
    fun start() {
        if (server != null) return
        val port = System.getProperty("http.proxyPort")?.toIntOrNull()
            ?: error("http.proxyPort is not set: the stand-ins listen at the JVM's HTTP proxy port")
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange -> route(exchange) }
            executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-host").apply { isDaemon = true } }
            start()
        }
    }

    /** New stand-ins with their default settings, and an empty update folder. */
    fun reset(updateRoot: File = Files.createTempDirectory("update-server").toFile()) {
        printer = PrinterStub()
        updates = UpdateServerStub(updateRoot)
    }

    private fun route(exchange: HttpExchange) {
        exchange.use {
            val host = exchange.requestURI.host
                ?: exchange.requestHeaders.getFirst("Host")?.substringBefore(':')
            when (host) {
                PRINTER_HOST -> printer.handle(exchange)
                UPDATE_HOST -> updates.handle(exchange)
                else -> send(exchange, 502, "text/plain", "no stand-in for host $host".toByteArray())
            }
        }
    }
}

internal fun send(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
    exchange.responseHeaders.set("Content-Type", type)
    exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
}

internal fun query(exchange: HttpExchange): Map<String, String> =
    exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
        val (key, value) = it.split('=', limit = 2)
        key to java.net.URLDecoder.decode(value, "UTF-8")
    }
