/*
 * Small stream helpers: copy moves every byte from input to output and leaves both open, and
 * closeQuietly closes a possibly null Closeable and swallows any IOException.
 */
package util

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object StreamUtils {

    @Throws(IOException::class)
    fun copy(input: InputStream, output: OutputStream) {
        input.copyTo(output)
    }

    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
            // nothing left to do with a stream that is done
        }
    }
}
