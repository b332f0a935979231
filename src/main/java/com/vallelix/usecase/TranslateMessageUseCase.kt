/*
 * Fetches a message's translation from the service and, on success, stores it locally under the
 * message id together with the optional parent id. The fetched value is then passed to the caller
 * unchanged.
 */
package com.vallelix.usecase

import com.vallelix.api.TranslationService
import com.vallelix.model.MessageTranslation
import com.vallelix.model.domain.TranslationModel
import com.vallelix.storage.repository.message.MessageTranslationRepository
import io.reactivex.rxjava3.core.Maybe
import javax.inject.Inject

class TranslateMessageUseCase @Inject constructor(
    private val translationService: TranslationService,
    private val messageTranslationRepository: MessageTranslationRepository
) {

    /**
     * If the Maybe completes empty, nothing is saved. parentEid defaults to null, so the stored
     * model has no parent.
     */
    fun execute(networkEid: String, messageEid: String, parentEid: String? = null): Maybe<MessageTranslation> =
        translationService.getTranslation(networkEid, messageEid)
            .doOnSuccess {
                // The save runs before downstream gets the value. If the save throws, the
                // subscriber receives that error instead.
                messageTranslationRepository.save(
                    messageEid,
                    TranslationModel(
                        it.eid,
                        it.translation.body,
                        it.translation.label,
                        it.translation.title,
                        parentEid
                    )
                )
            }
}
