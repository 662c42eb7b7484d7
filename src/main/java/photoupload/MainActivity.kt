/*
 * Shows only a ProgressBar and leaves picking and uploading to ImageUploadHelper, which calls back
 * here. The helper is attached and restored on every create, before any upload starts. It saves
 * its state with the activity's and is detached before destruction.
 */
package photoupload

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import core.ServiceLocator

/**
 * The start: opened with the upload URI as its data and the redirect URI as the string extra
 * "redirect_uri", it lets the user pick a photo, uploads it and then opens the redirect URI.
 */
class MainActivity : AppCompatActivity(), UploadCallback {

    private val imageUploadHelper = ImageUploadHelper(ServiceLocator)
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        progressBar = ProgressBar(this)
        progressBar.visibility = View.GONE
        setContentView(progressBar)
        imageUploadHelper.attachAndRestore(this, savedInstanceState, this)
        val uploadUri = intent.data
        val redirectUri = intent.getStringExtra("redirect_uri")
        // A non-null savedInstanceState means the activity was recreated and the helper carries on
        // from restored state, so only a fresh start with both URIs begins an upload. A missing
        // URI does nothing.
        if (savedInstanceState == null && uploadUri != null && redirectUri != null) {
            imageUploadHelper.startUpload(this, uploadUri, Uri.parse(redirectUri))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        imageUploadHelper.saveState(outState)
    }

    override fun onDestroy() {
        imageUploadHelper.detach()
        super.onDestroy()
    }

    /**
     * Callbacks may arrive off the main thread, so each posts its work to the UI thread.
     */
    override fun showProgress() = runOnUiThread { progressBar.visibility = View.VISIBLE }

    override fun hideProgress() = runOnUiThread { progressBar.visibility = View.GONE }

    override fun onUploaded(redirectUri: Uri) =
        runOnUiThread { startActivity(Intent(Intent.ACTION_VIEW, redirectUri)) }
}
