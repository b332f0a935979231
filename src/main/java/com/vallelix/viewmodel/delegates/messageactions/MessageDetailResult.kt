/*
 * Results of message actions: an error, a NavigateTo destination, or a pin outcome. PinResult
 * separates optimistic success from failure for both pin and unpin.
 */
package com.vallelix.viewmodel.delegates.messageactions

import com.vallelix.model.domain.MessageModel
import com.vallelix.viewmodel.rx.Result
import org.threeten.bp.LocalDateTime

sealed class MessageDetailResult : Result {
    data class Error(val throwable: Throwable) : MessageDetailResult()
    data class Navigation(val navigateTo: NavigateTo) : MessageDetailResult()
    data class PinFinished(val pinResult: PinResult) : MessageDetailResult()
}

sealed class PinResult {
    /**
     * Carries back the date and type from PinMessage.
     */
    data class PinOptimisticSuccess(val chosenDate: LocalDateTime?, val messageType: MessageModel.Type) : PinResult()
    object PinFail : PinResult()
    object UnpinOptimisticSuccess : PinResult()
    object UnpinFail : PinResult()
}
