/*
 * Outcomes from ComposeMessageInteractor that ComposeMessageViewModel reduces into ComposeState;
 * the send results drive Status, and UploadFailed and SendFailed fill the OneShot fields.
 */
package com.vallelix.viewmodel.compose

import com.vallelix.model.domain.ComposeMessageModel
import com.vallelix.model.domain.UserModel
import com.vallelix.usecase.uploader.UploadModel

sealed class ComposeResult {
    data class MessageLoaded(val message: ComposeMessageModel) : ComposeResult()
    data class UrlMetaLoadingStarted(val showPlaceholder: Boolean) : ComposeResult()
    object UrlMetaFinished : ComposeResult()
    data class ShowUIChanged(val isShowUI: Boolean) : ComposeResult()
    /**
     * start and end bound the typed query and are carried into UserSuggestions unchanged.
     */
    data class SuggestionsLoaded(val users: List<UserModel>, val start: Int, val end: Int) : ComposeResult()
    object ClearSuggestions : ComposeResult()
    data class UploadFailed(val upload: UploadModel) : ComposeResult()
    object SendStarted : ComposeResult()
    object SendFinished : ComposeResult()
    data class SendFailed(val throwable: Throwable) : ComposeResult()
}
