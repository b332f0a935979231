/*
 * Maps a MIME type to the URI string of its small icon resource, with FileUtils doing the lookup
 * and the conversion through the injected Context.
 */
package com.vallelix.usecase

import android.content.Context
import com.vallelix.util.FileUtils
import javax.inject.Inject

class ResourceProvider @Inject constructor(private val context: Context) {
    fun resourceUriForMimeType(mimeType: String): String {
        val messageIconTypes = FileUtils.getIconForMimeType(mimeType)
        return FileUtils.resourceIdToUri(context, messageIconTypes.smallIconResId).toString()
    }
}
