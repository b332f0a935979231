/*
 * Keeps the target file for a camera capture across the capture round trip: creating the intent
 * makes a fresh empty private file and remembers it, and its path can be saved to and restored
 * from a Bundle.
 */
package com.vallelix.util.helper

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.vallelix.util.ImageUtils
import java.io.File

class CaptureImageIntentHolder {

    var destinationFile: File? = null
        private set

    fun createCaptureIntent(activity: Activity): Intent {
        val destinationFile = ImageUtils.createEmptyPrivateImageFile(activity)
        this.destinationFile = destinationFile
        return ImageUtils.getCaptureImageIntent(activity, destinationFile)
    }

    fun saveState(bundle: Bundle) {
        bundle.putString(STATE_DESTINATION_FILE, destinationFile?.absolutePath)
    }

    fun restoreState(bundle: Bundle?) {
        // A null bundle or a missing key leaves no remembered file.
        destinationFile = bundle?.getString(STATE_DESTINATION_FILE)?.let { File(it) }
    }

    fun clear() {
        destinationFile?.delete()
    }

    companion object {
        const val STATE_DESTINATION_FILE = "STATE_DESTINATION_FILE"
    }
}
