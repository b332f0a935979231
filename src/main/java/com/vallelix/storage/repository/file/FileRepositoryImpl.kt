/*
 * Uploads a local attachment as a multipart request. filePart reads the file into memory, and
 * FileService sends it with the type as a plain-text field; the work runs on io and the outcome
 * arrives on ui.
 */
package com.vallelix.storage.repository.file

import android.content.Context
import android.net.Uri
import com.vallelix.api.FileService
import com.vallelix.dagger.IoScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.model.LocalAttachment
import com.vallelix.storage.repository.deliver
import com.vallelix.util.FileUtils
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import java.io.FileNotFoundException
import javax.inject.Inject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class FileRepositoryImpl @Inject constructor(
    private val context: Context,
    private val fileService: FileService,
    @IoScheduler private val io: Scheduler,
    @UiScheduler private val ui: Scheduler,
) : FileRepository {

    override fun uploadFile(networkEid: String, attachment: LocalAttachment, listener: FileRepository.FileUploadListener, error: FileRepository.ErrorListener, type: String) {
        // Building the part inside fromCallable runs the file read on io and turns a missing file
        // into an error callback rather than a throw.
        Single.fromCallable { filePart(attachment) }
            .flatMap { fileService.uploadFile(networkEid, type.toRequestBody("text/plain".toMediaType()), it) }
            .deliver(io, ui, listener::onSuccess, error::onFailure)
    }

    /** The file's bytes, read through the content resolver (content: and file: URIs). */
    private fun filePart(attachment: LocalAttachment): MultipartBody.Part {
        val uri = Uri.parse(attachment.fileUrl ?: throw FileNotFoundException("No file to upload"))
        // A null stream from the resolver is treated like a missing file; the whole file is held
        // in memory.
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw FileNotFoundException(uri.toString())
        val mimeType = attachment.mimeType ?: FileUtils.getMimeType(context, uri)
        // The name falls back from the attachment to the resolver's name, then the URI's last
        // segment, then "file".
        val name = attachment.fileName ?: FileUtils.getFileNameAndSizeBytes(context, uri).first ?: uri.lastPathSegment ?: "file"
        // An unparsable mime type gives a null media type rather than an exception.
        return MultipartBody.Part.createFormData("file", name, bytes.toRequestBody(mimeType.toMediaTypeOrNull()))
    }
}
