/*
 * Marks a message read on the server and then locally, using the first stored copy of the message
 * to decide whether the server call is needed.
 */
package com.vallelix.usecase

import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.api.MessageService
import com.vallelix.model.domain.MessageModel
import com.vallelix.storage.repository.MessageRepository
import javax.inject.Inject

class MarkMessageReadUseCaseRx @Inject constructor(
    private val api: MessageService,
    private val messageRepository: MessageRepository,
) {
    fun execute(networkEid: String, messageEid: String, messageType: MessageModel.Type) =
        messageRepository.observeByEid(messageEid)
            .filterSome()
            .firstOrError()
            .filter(markMessageReadPredicate())
            .flatMapCompletable {
                when (messageType) {
                    // NEWS items use their own endpoint, and all other types share the message
                    // endpoint.
                    MessageModel.Type.NEWS -> api.markNewsItemRead(networkEid, messageEid)
                    else -> api.markMessageRead(networkEid, messageEid)
                }
            }
            .doOnComplete { messageRepository.markMessageRead(messageEid, true) }
}
