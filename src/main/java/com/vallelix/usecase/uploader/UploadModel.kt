package com.vallelix.usecase.uploader

/** A file being uploaded for a message or chat. uploadType: the server's upload type, null for a plain file. */
data class UploadModel(
    val id: Long,
    val messageId: String,
    val name: String,
    val mimeType: String,
    val fileUri: String,
    val fileSize: Long,
    val metadata: String?,
    val state: State,
    val uploadType: String? = null,
) {
    sealed class State {
        object Scheduled : State()
        data class InProgress(val progress: Int) : State()
        data class Finished(val uploadEid: String) : State()
        object Failed : State()
    }
}
