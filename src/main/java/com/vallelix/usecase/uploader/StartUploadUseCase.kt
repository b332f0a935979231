/*
 * Registers a file upload with UploadRepository and sends the file to FileService on the injected
 * IO scheduler, keeping each running upload so it can be stopped. execute works out the URI's
 * name, size and MIME type, saves an upload record to get its id, then subscribes to the upload
 * chain and stores its Disposable in running under that id before it emits the id. The chain calls
 * onStarted, then either onFinished with the server's eid or onFailed, and drops its running entry
 * when it ends. cancel disposes and removes an entry, and CancelUploadUseCase calls it before
 * deleting the record.
 */
package com.vallelix.usecase.uploader

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.vallelix.api.FileService
import com.vallelix.dagger.IoScheduler
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import okio.source
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Registers an upload and sends the file through the file service in the background. The Single gives the
 * upload id at once; the upload's progress is read from UploadRepository.
 */
@Singleton
class StartUploadUseCase @Inject constructor(
    private val context: Context,
    private val fileService: FileService,
    private val uploadRepository: UploadRepository,
    @IoScheduler private val scheduler: Scheduler,
) {
    /**
     * Upload id to the Disposable of its chain; entries are written from scheduler threads by
     * doFinally and by callers of cancel, so the map is concurrent.
     */
    private val running = ConcurrentHashMap<Long, Disposable>()

    /** uploadType: "image", "video", "icon", ...; null uploads a plain file. */
    fun execute(fileUri: String, networkEid: String, messageOrChatEid: String, uploadType: String?): Single<Long> =
        Single.fromCallable {
            val uri = Uri.parse(fileUri)
            val (name, size) = describe(uri)
            val mimeType = mimeTypeOf(uri, name)
            val id = uploadRepository.saveNewUpload(fileUri, messageOrChatEid, name, size, mimeType, null, uploadType)
            // The subscribe callbacks are empty because results reach the repository through
            // doOnSuccess and doOnError; passing an error consumer keeps a failure away from
            // RxJava's global error handler.
            running[id] = upload(id, networkEid, uri, name, mimeType, uploadType ?: "file").subscribe({}, {})
            id
        }.subscribeOn(scheduler)

    /** Stops the upload if it still runs. */
    internal fun cancel(id: Long) {
        running.remove(id)?.dispose()
    }

    /**
     * defer delays onStarted and the building of the request until subscription, so both run on
     * the scheduler.
     */
    private fun upload(id: Long, networkEid: String, uri: Uri, name: String, mimeType: String, type: String) = Single.defer {
        uploadRepository.onStarted(id)
        // The body streams from the URI while OkHttp writes it, so the file is never held whole in
        // memory; each call to writeTo opens a new stream.
        val body = object : RequestBody() {
            override fun contentType() = mimeType.toMediaTypeOrNull()
            override fun writeTo(sink: BufferedSink) {
                open(uri).source().use { sink.writeAll(it) }
            }
        }
        val file = MultipartBody.Part.createFormData("file", name, body)
        // The upload type goes as a text/plain part, "file" when execute got null.
        fileService.uploadFile(networkEid, type.toRequestBody(TEXT), file)
    }
        .subscribeOn(scheduler)
        .doOnSuccess { uploadRepository.onFinished(id, it.eid) }
        .doOnError { uploadRepository.onFailed(id) }
        .doFinally { running.remove(id) }

    /**
     * A URI without a scheme, such as a bare path "/sdcard/a.jpg", is treated as a local file.
     */
    private fun isFile(uri: Uri) = uri.scheme == ContentResolver.SCHEME_FILE || uri.scheme == null

    /**
     * Content URIs go through the resolver; a null stream throws here, and that fails the upload
     * through doOnError.
     */
    private fun open(uri: Uri): InputStream =
        if (isFile(uri)) FileInputStream(uri.path.orEmpty()) else context.contentResolver.openInputStream(uri)!!

    /** Display name and size; a file URI, or what the content provider reports. */
    private fun describe(uri: Uri): Pair<String, Long> {
        // For a missing file, File.length() gives 0.
        if (isFile(uri)) {
            val file = File(uri.path.orEmpty())
            return file.name to file.length()
        }
        // The projection order fixes the indexes: 0 is the display name and 1 the size.
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use {
            if (it.moveToFirst()) return (it.getString(0) ?: uri.lastPathSegment.orEmpty()) to it.getLong(1)
        }
        // Reached when the query returns null or no row: the last path segment with size 0.
        return uri.lastPathSegment.orEmpty() to 0L
    }

    /**
     * Extension from the name in lower case, e.g. "Photo.JPG" gives "jpg"; a name without a dot
     * gives "", so the octet-stream fallback applies.
     */
    private fun mimeTypeOf(uri: Uri, name: String) = context.contentResolver.getType(uri)
        ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
        ?: "application/octet-stream"

    private companion object {
        val TEXT = "text/plain".toMediaTypeOrNull()
    }
}
