// Stand-in for the app's media server (MusicLibrary.BASE_URL), which can't be had here: a small
// HTTP server on 127.0.0.1 that serves the files of a folder by their request path, each segment
// percent-decoded alone as a web server does (an encoded "/", %2F, names no sub-folder), 404 for
// what is not there.
package com.telvilix.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class StubMediaServer(private val root: File, port: Int = 0) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        server.createContext("/") { exchange ->
            val names = exchange.requestURI.rawPath.removePrefix("/").split("/").map { URLDecoder.decode(it, "UTF-8") }
            val file = File(root, names.joinToString("/"))
            exchange.use {
                if (names.none { "/" in it } && file.isFile) {
                    exchange.sendResponseHeaders(200, file.length())
                    file.inputStream().use { it.copyTo(exchange.responseBody) }
                } else {
                    exchange.sendResponseHeaders(404, -1)
                }
            }
        }
    }

    fun start(): StubMediaServer = apply { server.start() }

    fun stop() = server.stop(0)
}
