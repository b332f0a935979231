/*
 * Renames a chat optimistically. The new title is written to the local repository, sent to the
 * server, and written again when the server call completes. If the call fails, the title from the
 * chat as first read is put back, and the error still reaches the subscriber.
 */
package com.vallelix.usecase

import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.api.ChatService
import com.vallelix.api.models.UpdateChatTitleRequest
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.domain.ChatModel
import com.vallelix.storage.repository.ChatRepository
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

class UpdateChatTitleUseCase @Inject constructor(
    private val chatApi: ChatService,
    private val chatRepository: ChatRepository,
    @IoScheduler private val ioScheduler: Scheduler
) {

    fun execute(networkEid: String, chatEid: String, title: String): Completable {
        // Only the first present chat is read; if the stream ends without one, firstOrError fails
        // and nothing is written.
        return chatRepository.observeChatByEid(chatEid)
            .filterSome()
            .firstOrError()
            .flatMapCompletable { oldChat ->
                // Store the new title locally first and restore the old one if the request fails
                Completable.fromCallable { chatRepository.updateTitle(chatEid, title) }
                    .andThen(executeTitleChange(networkEid, chatEid, title))
                    .doOnError {
                        // The restored title is read from a group chat's details, so the chat is
                        // expected to be a group.
                        chatRepository.updateTitle(chatEid, (oldChat.details as ChatModel.ChatDetails.Group).title)
                    }
            }
    }

    private fun executeTitleChange(networkEid: String, chatEid: String, title: String): Completable = chatApi
        .updateTitle(networkEid, chatEid, UpdateChatTitleRequest(chatEid, title))
        .subscribeOn(ioScheduler)
        .doOnComplete {
            chatRepository.updateTitle(chatEid, title)
        }
}
