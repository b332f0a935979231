/*
 * Marks a news message as acknowledged on the message service, then reloads the same message
 * through LoadMessageUseCase, so the returned Completable completes only after both steps.
 */
package com.vallelix.usecase

import com.vallelix.api.MessageService
import com.vallelix.model.domain.MessageModel

import io.reactivex.rxjava3.core.Completable
import javax.inject.Inject

class AcknowledgeNewsReadUseCase @Inject constructor(
    private val messageService: MessageService,
    private val loadMessageUseCase: LoadMessageUseCase
) {

    fun execute(networkEid: String, newsEid: String): Completable {
        return messageService.markacknowledged(networkEid, newsEid)
            .andThen(loadMessageUseCase.execute(networkEid, newsEid, MessageModel.Type.NEWS))
    }

}
