/*
 * Stand-in for the update server at https://203.0.113.41:7022/api/v1 (an outside server that can't be
 * had here), reached through StubHost. A small working replacement that answers from the files it
 * holds under its folder:
 *   apps/<app_key>/<version>.apk            app releases (an optional <version>.txt holds the notes)
 *   firmware/<product_model>/<component>/<version>.bin   firmware per printer model and component
 * The newest file by version order is offered when it is newer than current_version; size and
 * SHA-256 are computed from the file, and the file itself is served at download_url.
 */
package com.altenor.printer.connector.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

class UpdateServerStub(val root: File) {

    /** Adds a release file; the tests make their data this way, nothing is committed as a binary. */
    fun hold(relativePath: String, bytes: ByteArray, notes: String? = null): File {
        val file = File(root, relativePath)
        file.parentFile.mkdirs()
        file.writeBytes(bytes)
        if (notes != null) File(file.parentFile, file.nameWithoutExtension + ".txt").writeText(notes)
        return file
    }

    fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val q = query(exchange)
        when {
            path == "/api/v1/desktop-app-updates/check" -> File(root, "apps/${q["app_key"]}").let { apps ->
                check(exchange, apps, apps, "apk", q)
            }
            path == "/api/v1/firmware-updates/check" ->
                check(exchange, File(root, "firmware/${q["product_model"]}"),
                    File(root, "firmware/${q["product_model"]}/${q["component"]}"), "bin", q)
            path.startsWith("/downloads/") -> {
                val file = File(root, path.removePrefix("/downloads/"))
                if (file.isFile && file.canonicalPath.startsWith(root.canonicalPath)) {
                    send(exchange, 200, "application/octet-stream", file.readBytes())
                } else {
                    send(exchange, 404, "text/plain", "no such file".toByteArray())
                }
            }
            else -> send(exchange, 404, "text/plain", "not found".toByteArray())
        }
    }

    private fun check(exchange: HttpExchange, known: File, dir: File, ext: String, q: Map<String, String>) {
        if (!known.isDirectory) {
            val error = JSONObject().put("error", "unknown ${known.name}").toString().toByteArray()
            send(exchange, 404, "application/json", error)
            return
        }
        val current = q["current_version"].orEmpty()
        val newest = dir.listFiles { f -> f.extension == ext }.orEmpty()
            .maxWithOrNull { a, b -> compareVersions(a.nameWithoutExtension, b.nameWithoutExtension) }
        val answer = JSONObject().put("has_update", false)
        if (newest != null) {
            val version = newest.nameWithoutExtension
            val bytes = newest.readBytes()
            val notes = File(dir, "$version.txt").takeIf { it.isFile }?.readText().orEmpty()
            answer.put("has_update", compareVersions(version, current) > 0)
                .put("version", version)
                .put("filename", newest.name)
                .put("file_size", bytes.size)
                .put("checksum", MessageDigest.getInstance("SHA-256").digest(bytes)
                    .joinToString("") { "%02x".format(it) })
                .put("download_url", "/downloads/" + newest.relativeTo(root).invariantSeparatorsPath)
                .put("release_notes", notes)
        }
        send(exchange, 200, "application/json", answer.toString().toByteArray())
    }

    companion object {
        /** Numeric parts compared in order: 1.10.0 is newer than 1.9.3. */
        fun compareVersions(a: String, b: String): Int {
            val x = a.split(Regex("\\D+")).filter { it.isNotEmpty() }.map { it.toLong() }
            val y = b.split(Regex("\\D+")).filter { it.isNotEmpty() }.map { it.toLong() }
            for (i in 0 until maxOf(x.size, y.size)) {
                val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
                if (c != 0) return c
            }
            return 0
        }
    }
}
