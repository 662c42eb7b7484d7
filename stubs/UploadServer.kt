/*
 * Stand-in for the upload server, which can't be had here: a plain HTTP server on 127.0.0.1, on a
 * free port, that takes a multipart/form-data POST at /upload, keeps the bytes of its "file" part
 * and answers 201, or 400 to a body without that part or without the closing boundary. Other
 * paths answer 404.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class UploadServer : AutoCloseable {

    val uploads = CopyOnWriteArrayList<ByteArray>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/upload") { exchange ->
            val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=")
            val file = boundary?.let { filePart(exchange.requestBody.readBytes(), it) }
            if (file != null) uploads.add(file)
            exchange.sendResponseHeaders(if (file != null) 201 else 400, -1)
            exchange.close()
        }
        server.start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)

    private fun filePart(body: ByteArray, boundary: String): ByteArray? {
        // ISO-8859-1 maps each byte to one char and back, so the image bytes pass unchanged.
        val text = String(body, Charsets.ISO_8859_1)
        if (!text.contains("\r\n--$boundary--")) return null
        for (part in text.split("--$boundary")) {
            val headersEnd = part.indexOf("\r\n\r\n")
            if (headersEnd >= 0 && part.substring(0, headersEnd).contains("name=\"file\"")) {
                return part.substring(headersEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            }
        }
        return null
    }
}
