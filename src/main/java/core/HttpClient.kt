/*
 * Opens an HttpURLConnection and lets the caller's lambda write the request before returning it.
 */
package core

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Opens the app's HTTP connections.
 */
class HttpClient {

    /**
     * Opens a connection to url, adds the given request headers and lets writeRequest write the
     * request. The caller reads the response and disconnects.
     */
    @Throws(IOException::class)
    fun openConnection(
        context: Context, headers: Map<String, String>?, url: URL,
        writeRequest: (HttpURLConnection) -> Unit
    ): HttpURLConnection {
        val connection = url.openConnection() as HttpURLConnection
        // Headers go on before writeRequest runs, because HttpURLConnection rejects request
        // properties once connected. A null map adds none.
        headers?.forEach { (name, value) -> connection.addRequestProperty(name, value) }
        writeRequest(connection)
        return connection
    }
}
