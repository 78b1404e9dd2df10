package com.altenor.printer.connector

import android.net.Network
import com.altenor.printer.connector.log.RunLog
import com.altenor.printer.connector.wifi.PrinterLink
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.concurrent.Executors

/**
 * 127.0.0.1 到 192.168.4.1 的最小 HTTP/1.1 正向代理。
 * 不提供 CONNECT/HTTPS，只转发到打印机 AP 地址 192.168.4.1。
 */
class PrinterHttpProxy {
    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    private val pool = Executors.newCachedThreadPool()

    /**
     * Volatile so the accept thread sees stop(); it is checked after accept fails, to tell a
     * shutdown close from a transient error.
     */
    @Volatile
    private var running = true

    val port: Int = server.localPort

    /**
     * Pool threads add to this concurrently, so every access synchronizes on the set; it grows by
     * one entry per distinct message.
     */
    private val loggedProxyErrors = mutableSetOf<String>()

    init {
        RunLog.event("Local proxy started", "port=$port")
        // A daemon thread, so it never keeps the process alive; closing the socket in stop() makes
        // accept throw, and the running check then ends the loop.
        Thread({
            while (running) {
                try {
                    val client = server.accept()
                    pool.execute { handle(client) }
                } catch (_: Exception) {
                    if (!running) break
                }
            }
        }, "printer-http-proxy").apply { isDaemon = true }.start()
    }

    /**
     * running is cleared before the close so the accept thread treats the resulting exception as
     * shutdown; shutdownNow also interrupts handlers still in flight.
     */
    fun stop() {
        running = false
        try {
            server.close()
        } catch (_: Exception) {
        }
        pool.shutdownNow()
    }

    /**
     * Last guard on a pool thread: any throwable is logged once and the socket is closed, since a
     * failure can escape before client.use owns it.
     */
    private fun handle(client: Socket) {
        try {
            handleRequest(client)
        } catch (e: Throwable) {
            logProxyOnce("${e.javaClass.simpleName}: ${e.message.orEmpty()}")
            try {
                client.close()
            } catch (_: Exception) {
            }
        }
    }

    private fun handleRequest(client: Socket) {
        // A 20 s read timeout keeps a silent client from holding a pool thread while the head or
        // body is read.
        client.soTimeout = 20_000
        client.use { socket ->
            val input = socket.getInputStream()
            val headerText = readUntilHeaderEnd(input)
            if (headerText.isEmpty()) return
            // readUntilHeaderEnd stops just after CRLFCRLF, so any bytes past the blank line land
            // in parts[1] and count as the start of the body.
            val parts = headerText.split("\r\n\r\n", limit = 2)
            val headBlock = parts[0]
            val lines = headBlock.split("\r\n")
            if (lines.isEmpty()) return
            val requestLine = lines[0].split(" ")
            if (requestLine.size < 2) return
            val method = requestLine[0]
            val target = requestLine[1]
            if (method == "CONNECT") {
                writeText(socket, "HTTP/1.1 405 Method Not Allowed\r\nConnection: close\r\n\r\n")
                return
            }

            val url = toPrinterUrl(target, headBlock) ?: run {
                writeText(socket, "HTTP/1.1 502 Bad Gateway\r\nConnection: close\r\n\r\n")
                return
            }
            // A missing or non-numeric Content-Length counts as 0, so no body is read.
            val contentLength = headerValue(headBlock, "Content-Length")?.toIntOrNull() ?: 0
            val remainder = if (parts.size == 2) parts[1].toByteArray(Charsets.ISO_8859_1) else ByteArray(0)
            val body = readBody(input, contentLength, remainder)
            forward(socket, method, url, headBlock, body)
        }
    }

    private fun forward(client: Socket, method: String, url: String, head: String, body: ByteArray) {
        val conn = open(url)
        if (conn == null) {
            logProxyOnce("AP unbound; refuse default route $method $url")
            writeText(
                client,
                "HTTP/1.1 503 Service Unavailable\r\n" +
                    "Content-Type: text/plain; charset=utf-8\r\n" +
                    "Connection: close\r\n\r\n" +
                    "Printer SoftAP not connected; go back and retry",
            )
            return
        }
        try {
            conn.requestMethod = method
            // 3xx responses are relayed to the client unchanged instead of being followed here.
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 8000
            conn.readTimeout = 15000
            conn.doInput = true
            copyRequestHeaders(conn, head)
            // Set after the copied headers so it overrides the client's Accept-Encoding, keeping
            // the relayed body unencoded.
            conn.setRequestProperty("Accept-Encoding", "identity")
            // HttpURLConnection turns a GET into a POST once its output stream is used, so bodies
            // are sent only for other methods.
            if (body.isNotEmpty() && method != "GET" && method != "HEAD") {
                conn.doOutput = true
                conn.outputStream.use { it.write(body) }
            }
            val code = conn.responseCode
            if (code >= 400) {
                logProxyOnce("HTTP $code $method $url")
            }
            val reason = conn.responseMessage ?: "OK"
            val payload = try {
                // inputStream throws for 4xx/5xx, so errorStream is read instead; a failed read
                // sends the real status with an empty body.
                val stream = if (code >= 400) conn.errorStream else conn.inputStream
                stream?.readBytes() ?: ByteArray(0)
            } catch (_: Exception) {
                ByteArray(0)
            }
            val output = client.getOutputStream()
            output.write("HTTP/1.1 $code $reason\r\n".toByteArray(Charsets.UTF_8))
            // The body was read in full, so upstream Content-Length and Transfer-Encoding
            // are dropped and the real length is written below.
            for ((key, values) in conn.headerFields) {
                // The null key carries the upstream status line, which was already written above.
                if (key == null || key.equals("Content-Length", true) ||
                    key.equals("Transfer-Encoding", true)
                ) {
                    continue
                }
                for (value in values) {
                    output.write("$key: $value\r\n".toByteArray(Charsets.UTF_8))
                }
            }
            output.write("Content-Length: ${payload.size}\r\n".toByteArray(Charsets.UTF_8))
            output.write("Connection: close\r\n\r\n".toByteArray(Charsets.UTF_8))
            output.write(payload)
            output.flush()
        } catch (e: Exception) {
            logProxyOnce("${e.javaClass.simpleName}: ${e.message.orEmpty()}")
            writeText(client, "HTTP/1.1 502 Bad Gateway\r\nConnection: close\r\n\r\n")
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Three outcomes: open over the bound network when one exists; with boundOnly set and nothing
     * bound after the wait, return null so forward answers 503; otherwise use the default route.
     */
    private fun open(url: String): HttpURLConnection? {
        val target = URL(url)
        var network = PrinterLink.network
        if (network == null && PrinterLink.boundOnly) {
            RunLog.event("Proxy wait SoftAP", url)
            network = waitForBoundNetwork(SOFTAP_WAIT_MS)
        }
        return when {
            network != null -> network.openConnection(target) as HttpURLConnection
            PrinterLink.boundOnly -> null
            else -> target.openConnection() as HttpURLConnection
        }
    }

    /**
     * Polls every 200 ms and returns null early if boundOnly is cleared meanwhile; an interrupt
     * (for example from shutdownNow) ends the wait, and the network is checked one last time.
     */
    private fun waitForBoundNetwork(timeoutMs: Long): Network? {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val network = PrinterLink.network
            if (network != null) return network
            if (!PrinterLink.boundOnly) return null
            try {
                Thread.sleep(200)
            } catch (_: InterruptedException) {
                break
            }
        }
        return PrinterLink.network
    }

    private fun toPrinterUrl(target: String, head: String): String? {
        val url = when {
            target.startsWith("http://") -> target
            target.startsWith("/") -> {
                val host = headerValue(head, "Host") ?: return null
                "http://" + host.substringBefore(":") + target
            }
            else -> return null
        }
        val parsed = URL(url)
        if (!parsed.host.equals("192.168.4.1", ignoreCase = true)) return null
        return url
    }

    /**
     * drop(1) skips the request line. The skipped names are hop-by-hop headers or ones the
     * connection sets itself from the URL and body.
     */
    private fun copyRequestHeaders(conn: HttpURLConnection, head: String) {
        val skip = setOf(
            "host",
            "content-length",
            "transfer-encoding",
            "connection",
            "proxy-connection",
        )
        for (line in head.split("\r\n").drop(1)) {
            val idx = line.indexOf(':')
            if (idx <= 0) continue
            val name = line.substring(0, idx).trim()
            if (name.lowercase() in skip) continue
            conn.setRequestProperty(name, line.substring(idx + 1).trim())
        }
    }

    /**
     * The first line whose name matches case-insensitively wins. The request line never matches
     * because its text before the first colon is "GET http", not a header name.
     */
    private fun headerValue(head: String, name: String): String? {
        val key = name.lowercase()
        for (line in head.split("\r\n")) {
            val idx = line.indexOf(':')
            if (idx <= 0) continue
            if (line.substring(0, idx).trim().lowercase() == key) {
                return line.substring(idx + 1).trim()
            }
        }
        return null
    }

    /**
     * With length 10 and 4 bytes already read, those 4 are copied and 6 more are read. An early
     * EOF returns only the bytes received.
     */
    private fun readBody(input: InputStream, length: Int, already: ByteArray): ByteArray {
        if (length <= 0) return ByteArray(0)
        val buffer = ByteArray(length)
        var offset = 0
        if (already.isNotEmpty()) {
            val copy = minOf(already.size, length)
            already.copyInto(buffer, 0, 0, copy)
            offset = copy
        }
        while (offset < length) {
            val read = input.read(buffer, offset, length - offset)
            if (read < 0) break
            offset += read
        }
        return if (offset == length) buffer else buffer.copyOf(offset)
    }

    /**
     * Reads one byte at a time so no body bytes are consumed past the blank line, and stops at
     * 65536 bytes. ISO-8859-1 maps each byte to one char, so the body remainder converts back
     * byte-exact.
     */
    private fun readUntilHeaderEnd(input: InputStream): String {
        val buffer = ByteArrayOutputStream()
        while (buffer.size() < 65536) {
            val b = input.read()
            if (b < 0) break
            buffer.write(b)
            val bytes = buffer.toByteArray()
            // stop at CRLFCRLF
            val n = bytes.size
            if (n >= 4 &&
                bytes[n - 4] == '\r'.code.toByte() &&
                bytes[n - 3] == '\n'.code.toByte() &&
                bytes[n - 2] == '\r'.code.toByte() &&
                bytes[n - 1] == '\n'.code.toByte()
            ) {
                break
            }
        }
        return String(buffer.toByteArray(), Charsets.ISO_8859_1)
    }

    /**
     * add returns false for a detail already seen; the log call stays outside the lock.
     */
    private fun logProxyOnce(detail: String) {
        synchronized(loggedProxyErrors) {
            if (!loggedProxyErrors.add(detail)) return
        }
        RunLog.event("Proxy forward failed", detail)
    }

    /**
     * Write errors are ignored because the client may already have closed the socket.
     */
    private fun writeText(socket: Socket, text: String) {
        try {
            socket.getOutputStream().write(text.toByteArray(Charsets.UTF_8))
        } catch (_: Exception) {
        }
    }

    companion object {
        private const val SOFTAP_WAIT_MS = 12_000L
    }
}
