/*
 * Implementations must move UI work to the main thread themselves, since calls may come from a
 * background thread, as MainActivity does with runOnUiThread.
 */
package photoupload

import android.net.Uri
import androidx.activity.result.ActivityResultRegistryOwner

/**
 * What ImageUploadHelper calls back: the registry its launchers are registered in, the progress
 * display and the end of a successful upload. It may be called from a background thread.
 */
interface UploadCallback : ActivityResultRegistryOwner {

    fun showProgress()

    fun hideProgress()

    fun onUploaded(redirectUri: Uri)
}
