// Stand-in for the app's API server (Properties.SERVER_URLpr), which can't be had here. It answers
// GET maps from the data file maps.json beside it, with {base} replaced by its own address, and
// serves the images that file names from the same folder, over HTTP on 127.0.0.1.
package stubs.api

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class ApiServer(private val folder: File) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The base URL that Properties.SERVER_URLpr takes; it ends in "/" as Retrofit needs. */
    val url: String
        get() = "http://127.0.0.1:${server.address.port}/api/"

    init {
        server.createContext("/api/") { exchange ->
            val name = exchange.requestURI.path.removePrefix("/api/")
            val file = File(folder, if (name == "maps") "maps.json" else name)
            val body = when {
                name.contains('/') || !file.isFile -> null
                name == "maps" -> file.readText().replace("{base}", url).toByteArray()
                else -> file.readBytes()
            }
            exchange.responseHeaders.add("Content-Type", if (name == "maps") "application/json" else "image/png")
            exchange.sendResponseHeaders(if (body == null) 404 else 200, if (body == null) -1 else body.size.toLong())
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)
}
