/*
 * Static helpers for starting the system pickers with fixed request codes, queuing downloads in
 * the system DownloadManager, choosing a message icon by MIME type, building android.resource URIs
 * and reading a URI's name, size and MIME type. All of it lives in the companion; the class keeps
 * no state.
 */
package com.vallelix.util

import android.app.Activity
import android.app.DownloadManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.widget.Toast
import androidx.annotation.DrawableRes
import com.vallelix.util.helper.isDirectoryMimeType
import com.vallelix.util.helper.isImageMimeType
import com.vallelix.util.helper.isVideoMimeType
import java.io.File
import nl.vallelix.socrates.R

/** File picking, downloading and file metadata. Request codes: 403 image, 405 video, 401 file. */
class FileUtils {

    /**
     * The icon shown for each kind, chosen by getIconForMimeType.
     */
    enum class MessageIconType(@DrawableRes val smallIconResId: Int) {
        IMAGE(R.drawable.ic_collections_rounded),
        VIDEO(R.drawable.ic_video_rounded),
        FOLDER(R.drawable.ic_files_rounded),
        FILE(R.drawable.ic_file_alt_regular)
    }

    companion object {
        /**
         * These must stay distinct, since onActivityResult tells the pickers' results apart by
         * them.
         */
        private const val REQUEST_CHOOSE_IMAGE = 403
        private const val REQUEST_CHOOSE_VIDEO = 405
        private const val REQUEST_CHOOSE_FILE = 401
        private const val DEFAULT_MIME_TYPE = "application/octet-stream"

        /**
         * JvmOverloads gives Java a one-argument form that uses 403.
         */
        @JvmStatic
        @JvmOverloads
        fun dispatchChooseImageIntentWithResult(activity: Activity, requestCode: Int = REQUEST_CHOOSE_IMAGE) =
            activity.startActivityForResult(createChooseImageIntentWithResult(activity), requestCode)

        @JvmStatic
        fun dispatchChooseVideoIntentWithResult(activity: Activity) =
            activity.startActivityForResult(createChooseIntent("video/*"), REQUEST_CHOOSE_VIDEO)

        @JvmStatic
        fun dispatchChooseFileIntentWithResult(activity: Activity) =
            activity.startActivityForResult(createChooseFileIntentWithResult(activity), REQUEST_CHOOSE_FILE)

        @JvmStatic
        fun createChooseImageIntentWithResult(activity: Activity): Intent = createChooseIntent("image/*")

        @JvmStatic
        fun createChooseFileIntentWithResult(activity: Activity): Intent = createChooseIntent("*/*")

        /**
         * CATEGORY_OPENABLE limits the picker to content that can be opened as a stream.
         */
        private fun createChooseIntent(mimeType: String) = Intent(Intent.ACTION_GET_CONTENT)
            .setType(mimeType)
            .addCategory(Intent.CATEGORY_OPENABLE)

        /** A download offered by a web page; nothing happens without a URL. */
        @JvmStatic
        fun downloadFile(activity: Activity, url: String?, suggestedFilename: String?, mimeType: String?) {
            // A blank URL also stops here.
            if (url.isNullOrBlank()) return
            // A blank suggested name counts as none, and URLUtil guesses one from the URL and MIME
            // type.
            val fileName = suggestedFilename?.takeIf { it.isNotBlank() } ?: URLUtil.guessFileName(url, null, mimeType)
            // No token and not internal, so no Authorization header is added.
            enqueueDownload(activity, null, url, fileName, mimeType ?: DEFAULT_MIME_TYPE, false)
            Toast.makeText(activity, R.string.DOWNLOAD_STARTED, Toast.LENGTH_SHORT).show()
        }

        /** Queues the download with the system download manager; internal URLs carry the access token. */
        @JvmStatic
        fun enqueueDownload(
            context: Context,
            accessToken: String?,
            url: String,
            fileName: String,
            mimeType: String,
            isInternalUrl: Boolean
        ): Long {
            // Saved under the given name in the public Downloads directory; the notification stays
            // after completion.
            val request = DownloadManager.Request(Uri.parse(url))
                .setTitle(fileName)
                .setMimeType(mimeType)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            // The token is only sent when the URL is internal, so other hosts never get it.
            if (isInternalUrl && accessToken != null) {
                request.addRequestHeader("Authorization", "Bearer $accessToken")
            }
            // The id DownloadManager assigns, usable to query or remove the download.
            return (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
        }

        @JvmStatic
        fun getIconForMimeType(mimeType: String): MessageIconType = when {
            // The first match wins, in the order directory, image, video.
            isDirectoryMimeType(mimeType) -> MessageIconType.FOLDER
            isImageMimeType(mimeType) -> MessageIconType.IMAGE
            isVideoMimeType(mimeType) -> MessageIconType.VIDEO
            else -> MessageIconType.FILE
        }

        @JvmStatic
        fun resourceIdToUri(context: Context, @DrawableRes resId: Int): Uri = Uri.Builder()
            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
            .authority(context.resources.getResourcePackageName(resId))
            .appendPath(context.resources.getResourceTypeName(resId))
            .appendPath(context.resources.getResourceEntryName(resId))
            .build()

        /** Name and size of a content or file URI; either is null when unknown. */
        @JvmStatic
        fun getFileNameAndSizeBytes(context: Context, uri: Uri): Pair<String?, Long?> {
            // Only the file scheme takes this path; a URI without a scheme goes to the resolver
            // query.
            if (uri.scheme == ContentResolver.SCHEME_FILE) {
                // No path gives both values null.
                val file = File(uri.path ?: return null to null)
                // File.length() returns 0 for a missing file, so the size is only reported when
                // the file exists.
                return file.name to file.length().takeIf { file.exists() }
            }
            // A null projection returns every column; a null cursor falls back to the last path
            // segment with no size.
            return context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (!cursor.moveToFirst()) return@use null to null
                // getColumnIndex returns -1 for a column the provider lacks.
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                val name = if (nameIndex >= 0) cursor.getString(nameIndex) else null
                // The isNull check keeps an unknown size null instead of 0.
                val size = if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) cursor.getLong(sizeIndex) else null
                name to size
            } ?: (uri.lastPathSegment to null)
        }

        /**
         * The extension comes from the URI string, e.g. ".../Report.PDF" gives "pdf" and then
         * application/pdf.
         */
        @JvmStatic
        fun getMimeType(context: Context, uri: Uri): String =
            context.contentResolver.getType(uri)
                ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()).lowercase())
                ?: DEFAULT_MIME_TYPE
    }
}
