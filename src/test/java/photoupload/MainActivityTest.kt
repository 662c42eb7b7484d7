/*
 * Drives MainActivity under Robolectric against a local UploadServer. Each test starts the
 * activity with an upload URL and a redirect, taps an item of the source dialog, feeds back an
 * activity result and checks the bytes the server received, the redirect intent and the progress
 * bar. Uploads run on real IO threads in ServiceLocator's scope, so awaitUpload polls that scope's
 * job and idles the main looper to run the posted UI callbacks.
 */
package photoupload

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import core.ServiceLocator
import kotlinx.coroutines.job
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import stubs.UploadServer
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val server = UploadServer()

    /** FileProvider keeps the roots it found per authority, but each test has its own files dir. */
    @Before
    fun forgetFileProviderRoots() {
        val cache = FileProvider::class.java.getDeclaredField("sCache")
        cache.isAccessible = true
        (cache.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun stopServer() = server.close()

    @Test
    fun cameraPhotoIsUploadedAfterRecreation() {
        val controller = start(server.url("/upload"))
        choose(0)
        // The camera launch carries in EXTRA_OUTPUT the FileProvider URI the camera app would
        // write to.
        val launch = shadowOf(controller.get()).nextStartedActivityForResult
        val imageUri = launch.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("wetzikon.moapp.ch.fileprovider", imageUri.authority)
        // The camera app writes the photo while the activity is recreated.
        File(controller.get().getExternalFilesDir(Environment.DIRECTORY_PICTURES), imageUri.lastPathSegment!!)
            .writeBytes(IMAGE)
        // Recreation destroys and rebuilds the activity, so this passes only if the pending photo
        // URI survives through saveState and attachAndRestore.
        controller.recreate()
        // The result goes back against the original launch intent with empty data, since a camera
        // photo arrives in the output file rather than in the result.
        shadowOf(controller.get()).receiveResult(launch.intent, Activity.RESULT_OK, Intent())

        assertEquals(Uri.parse(REDIRECT), awaitUpload(controller.get())?.data)
        assertArrayEquals(IMAGE, server.uploads.single())
    }

    @Test
    fun galleryPhotoIsUploaded() {
        val activity = pickFromGallery(server.url("/upload"))
        assertEquals(Uri.parse(REDIRECT), awaitUpload(activity)?.data)
        assertArrayEquals(IMAGE, server.uploads.single())
        assertEquals(View.GONE, progressBar(activity).visibility)
    }

    @Test
    fun noPictureUploadsNothing() {
        val camera = start(server.url("/upload")).get()
        choose(0)
        // A cancelled camera result and a gallery result without data must both end without an
        // upload.
        shadowOf(camera).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null) }
        val gallery = start(server.url("/upload")).get()
        choose(1)
        shadowOf(gallery).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, null) }

        assertNull(awaitUpload(gallery))
        assertTrue(server.uploads.isEmpty())
    }

    @Test
    fun failedUploadHidesProgressAndOpensNothing() {
        // The server is closed before use, so connecting to its port fails, while /missing on the
        // live server answers 404.
        val unreachable = UploadServer().apply { close() }.url("/upload")
        for (uploadUrl in listOf(server.url("/missing"), unreachable)) {
            val activity = pickFromGallery(uploadUrl)
            assertNull(awaitUpload(activity))
            assertEquals(View.GONE, progressBar(activity).visibility)
        }
        assertTrue(ShadowLog.getLogsForTag("ImageUploadHelper").single().throwable is IOException)
    }

    private fun start(uploadUrl: String): ActivityController<MainActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .setData(Uri.parse(uploadUrl))
            .putExtra("redirect_uri", REDIRECT)
        // setup() runs the activity through create, start and resume, so onCreate has shown the
        // source dialog before choose is called.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** Taps an item of the source dialog: 0 is "Kamera", 1 is "Galerie". */
    private fun choose(which: Int) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The clicked position and id are both the item index.
        dialog.listView.performItemClick(null, which, which.toLong())
    }

    private fun pickFromGallery(uploadUrl: String): Activity {
        val activity = start(uploadUrl).get()
        choose(1)
        val launch = shadowOf(activity).nextStartedActivityForResult
        assertEquals("image/*", launch.intent.type)
        val picked = Uri.parse("content://media/external/images/media/1")
        // The picked content URI now reads back IMAGE, so the helper uploads exactly those bytes.
        shadowOf(activity.contentResolver).registerInputStream(picked, ByteArrayInputStream(IMAGE))
        shadowOf(activity).receiveResult(launch.intent, Activity.RESULT_OK, Intent().setData(picked))
        return activity
    }

    /** Runs the main looper until the uploads in the app's scope have ended; the ACTION_VIEW opened, if any. */
    private fun awaitUpload(activity: Activity): Intent? {
        val deadline = System.currentTimeMillis() + 10_000
        // The scope's job has children only while uploads run, and the main looper is idled
        // between checks so that posted callbacks run. The ten-second deadline keeps a stuck
        // upload from hanging the test.
        while (ServiceLocator.scope().coroutineContext.job.children.any() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // A last idle runs callbacks posted just before the final child ended.
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedActivity pops started intents in order and gives null at the end. This skips
        // any other started intent and finds the redirect, if one was opened.
        return generateSequence { shadowOf(activity).nextStartedActivity }
            .firstOrNull { it.action == Intent.ACTION_VIEW }
    }

    private fun progressBar(activity: Activity) =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

    companion object {
        private const val REDIRECT = "https://example.org/done"
        // Byte i is (i * 31) mod 256. Since 31 is odd, every value from 0 to 255 occurs; for
        // example, i = 9 gives 279, which wraps to 23. So CR, LF and dash bytes all pass through
        // the multipart body.
        private val IMAGE = ByteArray(10_000) { (it * 31).toByte() }
    }
}
