/*
 * Results the recipients interactor emits. LoadingStarted and LoadingFinished bracket a paging
 * request, ItemsLoaded carries the observed list, HasMoreChanged carries the paging flag, and
 * Error carries a failed request.
 */
package com.vallelix.viewmodel.recipeints

import com.vallelix.model.domain.RecipientModel

sealed class MessageRecipientsListResult {
    object LoadingStarted : MessageRecipientsListResult()
    object LoadingFinished : MessageRecipientsListResult()

    data class ItemsLoaded(val items: List<RecipientModel>) : MessageRecipientsListResult()
    data class HasMoreChanged(val hasMore: Boolean) : MessageRecipientsListResult()
    data class Error(val error: Throwable)  : MessageRecipientsListResult()

}
