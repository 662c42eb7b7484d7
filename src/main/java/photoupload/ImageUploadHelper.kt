/*
 * Lets the user pick an image from the camera or the gallery and sends it as a multipart/form-data
 * POST to an upload URI, then hands a redirect URI to the callback on success. startUpload stores
 * both URIs and shows a source dialog, and onSourceSelected launches either the TakePicture or the
 * GetContent launcher. Their result handlers start uploadImage in a coroutine from
 * serviceLocator's scope, which opens the connection, writes the body through writeMultipartBody
 * and passes the response to handleUploadResponse. attachAndRestore must run before startUpload so
 * the launchers exist, saveState keeps the URIs across recreation, and detach drops the launchers,
 * context and callback.
 */
package photoupload

import core.ServiceLocator
import core.tag
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.util.Log
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import kotlinx.coroutines.launch
import util.StreamUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.PrintWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * Helper class for uploading of images
 */
class ImageUploadHelper (private val serviceLocator: ServiceLocator) {

    /**
     * Set by attachAndRestore or attachCallback and cleared by detach; uploadImage reads context
     * when the upload starts, so an upload after detach logs an error and sends nothing.
     */
    private var context: Context? = null
    private var callback: UploadCallback? = null

    /**
     * Set by each startUpload; both must be non-null for either result handler to start an upload.
     */
    private var uploadUri: Uri? = null
    private var redirectUri: Uri? = null

    /**
     * Target of the camera capture. startUpload resets it to null so a new upload never reuses an
     * earlier capture file.
     */
    private var cameraImageUri: Uri? = null

    /**
     * Null until attachAndRestore registers them; the launch calls use ?. and do nothing while
     * these are null.
     */
    private var takePictureLauncher: ActivityResultLauncher<Uri>? = null
    private var getContentLauncher: ActivityResultLauncher<String>? = null

    fun attachAndRestore(context: Context, savedInstanceState: Bundle?, callback: UploadCallback) {
        this.context = context
        this.callback = callback
        if (savedInstanceState != null) {
            // The URIs live in a nested bundle under stateKey, written by saveState; if it is
            // missing, the current values are kept.
            val state = savedInstanceState.getBundle(stateKey)
            if (state != null) {
                // API 33 and later use the typed getParcelable, while older versions fall back to
                // the deprecated untyped form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    uploadUri = state.getParcelable("upload_uri", Uri::class.java)
                    redirectUri = state.getParcelable("redirect_uri", Uri::class.java)
                    cameraImageUri = state.getParcelable("camera_image_uri", Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    uploadUri = state.getParcelable("upload_uri")
                    @Suppress("DEPRECATION")
                    redirectUri = state.getParcelable("redirect_uri")
                    @Suppress("DEPRECATION")
                    cameraImageUri = state.getParcelable("camera_image_uri")
                }
            }
        }
        // The null checks mean a second attach without detach does not register the same keys
        // twice. The keys are fixed, so a recreated screen registers under the same names as
        // before.
        if (takePictureLauncher == null) {
            takePictureLauncher = callback.activityResultRegistry.register(
                takePictureKey, ActivityResultContracts.TakePicture(),
                ActivityResultCallback<Boolean> { result -> onTakePictureResult(this, result) }
            )
        }
        if (getContentLauncher == null) {
            getContentLauncher = callback.activityResultRegistry.register(
                getContentKey, ActivityResultContracts.GetContent(),
                ActivityResultCallback<Uri?> { result -> onGetContentResult(this, result) }
            )
        }
    }

    /**
     * Launchers are nulled after unregistering so the next attachAndRestore registers fresh ones.
     */
    fun detach() {
        takePictureLauncher?.unregister()
        takePictureLauncher = null
        getContentLauncher?.unregister()
        getContentLauncher = null
        callback = null
        context = null
    }

    fun saveState(outState: Bundle) {
        val state = Bundle()
        // Null URIs are stored as null and restore to null.
        state.putParcelable("upload_uri", uploadUri)
        state.putParcelable("redirect_uri", redirectUri)
        state.putParcelable("camera_image_uri", cameraImageUri)
        outState.putBundle(stateKey, state)
    }

    /**
     * Swaps only the context and callback; launchers and stored URIs stay as they are.
     */
    fun attachCallback(context: Context, callback: UploadCallback) {
        this.context = context
        this.callback = callback
    }

    fun startUpload(context: Context, uploadUri: Uri, redirectUri: Uri) {
        this.uploadUri = uploadUri
        this.redirectUri = redirectUri
        cameraImageUri = null
        AlertDialog.Builder(context)
            .setTitle("Quelle w\u00e4hlen")
            .setItems(
                arrayOf<CharSequence>("Kamera", "Galerie")
            ) { di: DialogInterface, which: Int ->
                onSourceSelected(this, context, di, which)
            }
            .show()
    }

    /**
     * IOExceptions are logged and swallowed, but the IllegalArgumentException that
     * writeMultipartBody can throw is not caught here. The finally block disconnects and hides
     * progress on every path.
     */
    private suspend fun uploadImage(uploadUri: Uri, redirectUri: Uri, cameraImageUri: Uri) {
        var connection: HttpURLConnection? = null
        try {
            val context = context
            if (context != null) {
                callback?.showProgress()
                val httpClient = serviceLocator.httpClient()
                val url = URL(uploadUri.toString())
                // writeMultipartBody is passed as the request-writing lambda, with this helper
                // supplying the context for the content resolver.
                connection = httpClient.openConnection(context,
                    null, url
                ) { c: HttpURLConnection ->
                    writeMultipartBody(cameraImageUri, this, c)
                }
                handleUploadResponse(connection, redirectUri)
            } else {
                Log.e(this.tag(), "Context is null")
            }
        } catch (e: IOException) {
            Log.e(this.tag(), "Could not upload image", e)
        } finally {
            connection?.disconnect()
            callback?.hideProgress()
        }
    }

    private fun handleUploadResponse(connection: HttpURLConnection, redirectUri: Uri) {
        // Only 200 and 201 report success; any other status just hides progress, and the callback
        // gets no error.
        when (connection.responseCode) {
            HttpURLConnection.HTTP_CREATED, HttpURLConnection.HTTP_OK -> {
                callback?.hideProgress()
                callback?.onUploaded(redirectUri)
            }
            else -> callback?.hideProgress()
        }
    }

    companion object {
        // keys are built from the companion's class name
        private val stateKey = javaClass.name + ".state"
        private val takePictureKey = javaClass.name + "-takePicture"
        private val getContentKey = javaClass.name + "-getContent"

        private fun onTakePictureResult(helper: ImageUploadHelper, result: Boolean) {
            // result is false when the camera capture is cancelled or fails, so no upload starts.
            if (result
                && helper.uploadUri != null
                && helper.redirectUri != null
                && helper.cameraImageUri != null
            ) {
                helper.serviceLocator.scope().launch {
                    helper.uploadImage(helper.uploadUri!!, helper.redirectUri!!, helper.cameraImageUri!!)
                }
            }
        }

        private fun onGetContentResult(helper: ImageUploadHelper, result: Uri?) {
            // result is null when the user leaves the picker without choosing, which ends the flow
            // silently.
            if (helper.uploadUri != null
                && helper.redirectUri != null
                && result != null
            ) {
                helper.serviceLocator.scope().launch {
                    helper.uploadImage(helper.uploadUri!!, helper.redirectUri!!, result)
                }
            }
        }

        private fun onSourceSelected(helper: ImageUploadHelper, context: Context, di: DialogInterface, which: Int) {
            // The index follows the dialog's item order: 0 is the camera, 1 is the gallery, and
            // anything else is ignored.
            when (which) {
                0 -> {
                    try {
                        // The URI is stored before launching so onTakePictureResult and saveState
                        // can find it. If the temp file cannot be created, the error is logged and
                        // the camera is not opened.
                        val cameraImageUri = createCameraImageUri(context)
                        helper.cameraImageUri = cameraImageUri
                        helper.takePictureLauncher?.launch(cameraImageUri)
                    } catch (e: IOException) {
                        Log.e(helper.tag(), "Could not create temp camera image file", e)
                    }
                }
                1 -> {
                    // The MIME filter limits the picker to images.
                    helper.getContentLauncher?.launch("image/*")
                }
                else -> { }
            }
        }

        private const val BOUNDARY = "----------------------873509832745092837450982345lkjsahfLKHLKJhfsdxx"

        // Writes the image as a multipart/form-data POST body
        @Throws(IOException::class)
        private fun writeMultipartBody(imageFileUri: Uri, helper: ImageUploadHelper, connection: HttpURLConnection) {
            connection.doOutput = true
            connection.requestMethod = "POST"
            connection.addRequestProperty("Content-Type", "multipart/form-data; boundary=$BOUNDARY")
            val byteArrayOutputStream = ByteArrayOutputStream()
            val writer = PrintWriter(byteArrayOutputStream)
            val imageFileInputStream: InputStream?
            if (TextUtils.equals(imageFileUri.scheme, "content")) {
                imageFileInputStream = helper.context!!.contentResolver.openInputStream(imageFileUri)
                require(imageFileInputStream != null) { "imageFileUri needs to be a valid content URI" }
            } else {
                throw IllegalArgumentException("imageFileUri needs to be a content URI")
            }
            var outputStream: OutputStream? = null
            try {
                val boundaryLine = String.format("--%s\r\n", BOUNDARY)
                writer.print(boundaryLine)
                writer.print("Content-Disposition: form-data; name=\"file\"; filename=\"image.jpg\"\r\n")
                writer.print("Content-Type: image/jpeg\r\n")
                writer.print("Content-Transfer-Encoding: binary\r\n\r\n")
                // The writer buffers text, so it must be flushed before the image bytes go
                // straight into byteArrayOutputStream; otherwise the part headers would land after
                // the image data.
                writer.flush()
                StreamUtils.copy(imageFileInputStream, byteArrayOutputStream)
                byteArrayOutputStream.flush()
                // This CRLF ends the file part before the closing delimiter.
                writer.print("\r\n")
                // The body ends with the closing delimiter: "--", the boundary, "--", then CRLF.
                writer.print(String.format("--%s--\r\n", BOUNDARY))
                writer.flush()
                // The whole body is buffered first so its exact byte length is known. Fixed-length
                // mode must be set before the output stream is obtained. For example, a
                // 10,000-byte image plus the header lines, the trailing CRLF and the closing
                // boundary line gives that total.
                connection.setFixedLengthStreamingMode(byteArrayOutputStream.size())
                outputStream = connection.outputStream
                // The whole buffered body is sent in one write, matching the fixed length set
                // above.
                outputStream.write(byteArrayOutputStream.toByteArray())
            } finally {
                // All three are closed even when writing fails; closing the writer also closes the
                // in-memory byte stream.
                StreamUtils.closeQuietly(writer)
                StreamUtils.closeQuietly(imageFileInputStream)
                StreamUtils.closeQuietly(outputStream)
            }
        }

        @Throws(IOException::class)
        private fun createCameraImageUri(context: Context): Uri {
            // Creates an empty temp file named image…jpg in the app's external Pictures directory
            // and returns a content URI for it through FileProvider, so the camera app can write
            // to it.
            return FileProvider.getUriForFile(context, "wetzikon.moapp.ch.fileprovider",
                File.createTempFile(
                    "image", ".jpg",
                    context.getExternalFilesDir(Environment.DIRECTORY_PICTURES))
            )
        }
    }
}
