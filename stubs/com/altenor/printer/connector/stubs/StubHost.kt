/*
 * Stand-in for the network between the phone and the two outside servers that can't be had here:
 * the printer's web server (http://192.168.4.1/) and the update server (https://203.0.113.41:7022).
 * One small HTTP server on 127.0.0.1, at the port of the JVM's own HTTP proxy setting
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=N, set by surefire and the start command). The app's
 * plain URL.openConnection() then sends its absolute request line here ("GET
 * http://192.168.4.1/api/system/info HTTP/1.1"), and the stand-in of the host that it names answers.
 * The update server speaks HTTPS only: its requests come through a CONNECT tunnel at the JVM's HTTPS
 * proxy port (-Dhttps.proxyPort) to an HTTPS server with a certificate for 203.0.113.41 that keytool
 * makes at start, which this JVM trusts as a phone would trust an installed certificate.
 */
package com.altenor.printer.connector.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsExchange
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread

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
        val tlsPort = System.getProperty("https.proxyPort")?.toIntOrNull()
            ?: error("https.proxyPort is not set: the update server's tunnel listens at the JVM's HTTPS proxy port")
        val threads = Executors.newCachedThreadPool { r -> Thread(r, "stub-host").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange -> route(exchange) }
            executor = threads
            start()
        }
        val tls = tlsContext()
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange -> route(exchange) }
            executor = threads
            start()
        }
        val tunnels = ServerSocket(tlsPort, 50, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true, name = "stub-tunnels") {
            while (true) tunnels.accept().let { client -> threads.execute { tunnel(client, https.address.port) } }
        }
    }

    /** A key pair and certificate for UPDATE_HOST, made by the JDK's keytool; served and trusted. */
    private fun tlsContext(): SSLContext {
        val store = File(Files.createTempDirectory("update-server-tls").toFile(), "server.p12")
        val password = "stand-in"
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val made = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "update", "-keyalg", "EC", "-validity", "2",
            "-dname", "CN=$UPDATE_HOST", "-ext", "san=ip:$UPDATE_HOST",
            "-keystore", store.path, "-storetype", "PKCS12", "-storepass", password,
        ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor()
        check(made == 0) { "keytool failed: $made" }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password.toCharArray()) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password.toCharArray()) }.keyManagers
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(keys) }.trustManagers
        return SSLContext.getInstance("TLS").apply { init(keyManagers, trustManagers, null) }
    }

    /** Answers the phone's CONNECT, then carries the bytes both ways to the HTTPS server. */
    private fun tunnel(client: Socket, port: Int) {
        client.use {
            val input = client.getInputStream()
            var last4 = 0
            while (last4 != 0x0d0a0d0a) last4 = (last4 shl 8) or input.read().also { check(it >= 0) }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            Socket("127.0.0.1", port).use { server ->
                thread(isDaemon = true) {
                    runCatching { input.copyTo(server.getOutputStream()) }
                    runCatching { server.shutdownOutput() }
                }
                runCatching { server.getInputStream().copyTo(client.getOutputStream()) }
            }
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
            when {
                host == PRINTER_HOST && exchange !is HttpsExchange -> printer.handle(exchange)
                host == UPDATE_HOST && exchange is HttpsExchange -> updates.handle(exchange)
                else -> send(exchange, 502, "text/plain", "no stand-in for host $host here".toByteArray())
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
