/*
 * Fetches a chat's info from the API, turns it into a ChatModel and saves it through
 * ChatRepository. Only the "group" and "one-on-one" conversation types are converted; any other
 * type maps to None, filterSome drops it, and the Completable completes without saving anything.
 * Both builders share chatModel for the common fields and differ only in the ChatDetails they
 * pass.
 */
package com.vallelix.usecase

import com.gojuno.koptional.None
import com.gojuno.koptional.Some
import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.api.ChatService
import com.vallelix.api.models.ChatInfoReponse
import com.vallelix.model.domain.ChatModel
import com.vallelix.model.domain.ChatModel.ChatDetails
import com.vallelix.model.domain.toModel
import com.vallelix.storage.repository.ChatRepository
import io.reactivex.rxjava3.core.Completable
import javax.inject.Inject

class LoadChatDetailsUseCase @Inject constructor(
    private val api: ChatService,
    private val chatRepository: ChatRepository,
) {
    fun execute(networkEid: String, chatEid: String): Completable =
        api.getChatInfo(networkEid, chatEid)
            .map {
                // For example, a conversationType of "channel" becomes None, so nothing is saved
                // and the returned Completable simply completes.
                when (it.conversationType) {
                    "group" -> Some(toGroupChat(it))
                    "one-on-one" -> Some(toSingleChat(it))
                    else -> None
                }
            }
            .filterSome()
            .flatMapCompletable { chat ->
                Completable.fromCallable {
                    // The save runs when the chain reaches this point, on whatever thread the API
                    // Single emits on, since no scheduler is set here.
                    chatRepository.saveChat(chat)
                }
            }

    private fun toSingleChat(response: ChatInfoReponse) = with(response) {
        chatModel(
            response,
            ChatDetails.Single
        )
    }

    private fun toGroupChat(response: ChatInfoReponse) = with(response) {
        chatModel(
            response,
            ChatDetails.Group(
                    title,
                    iconThumbnailUrl,
                    numParticipants
                )
        )
    }

    private fun chatModel(
        response: ChatInfoReponse,
        details: ChatDetails
    ) = with(response) {
        // Participants come from the embedded section of the response, each converted with
        // toModel.
        ChatModel(
            eid,
            started,
            lastUpdated,
            numUnreadMessages,
            details,
            embedded.participants.map { it.toModel() }
        )
    }
}
