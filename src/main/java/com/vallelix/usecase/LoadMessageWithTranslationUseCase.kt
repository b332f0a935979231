/*
 * Streams a stored message together with its stored translation, and discards the translation once
 * the message text changes. execute combines both repository streams and compares each emission
 * with the last message recorded for that eid. If the body, or failing that the title, differs, it
 * removes the translation and emits None; otherwise the new message becomes the baseline.
 */
package com.vallelix.usecase

import com.gojuno.koptional.None
import com.gojuno.koptional.Optional
import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.domain.HasBodyModel
import com.vallelix.model.domain.HasTitleModel
import com.vallelix.model.domain.MessageModel
import com.vallelix.model.domain.TranslationModel
import com.vallelix.storage.repository.MessageRepository
import com.vallelix.storage.repository.message.MessageTranslationRepository
import com.vallelix.util.combineLatestWithPair
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject

class LoadMessageWithTranslationUseCase @Inject constructor(
        private val messageRepository: MessageRepository,
        private val messageTranslationRepository: MessageTranslationRepository,
        @param:IoScheduler private val scheduler: Scheduler
) {

    /**
     * Last message seen per eid, used as the baseline for detecting edits; entries persist across
     * execute calls on this instance.
     */
    private val translatedMessageMap = ConcurrentHashMap<String, MessageModel>()

    fun execute(eid: String): Observable<Pair<MessageModel, Optional<TranslationModel>>> {
        return combineLatestWithPair(
                messageRepository.observeByEid(eid).filterSome(),
                messageTranslationRepository.observeByEid(eid)
        )
                .observeOn(scheduler)
                .distinctUntilChanged()
                .map {
                    val message = it.first
                    var translation = it.second

                    if (translatedMessageMap.containsKey(eid)) {
                        val oldMessage = translatedMessageMap.get(eid)

                        val bodyIsDiffers = oldMessage is HasBodyModel && isBodyDiff(oldMessage, message as HasBodyModel)
                        // The title is compared only when the bodies match. For example, an old
                        // body "Hi" and a new body "Hello" clear the translation without looking
                        // at titles.
                        val titleIsDiffers = !bodyIsDiffers && oldMessage is HasTitleModel && isTitleDiff(oldMessage, message as HasTitleModel)

                        if (bodyIsDiffers || titleIsDiffers) {
                            messageTranslationRepository.remove(eid)
                            // Dropping the entry means the next emission for this eid is recorded
                            // as a fresh baseline.
                            translatedMessageMap.remove(eid)
                            translation = None
                        } else {
                            translatedMessageMap[eid] = message
                        }
                    } else {
                        translatedMessageMap[eid] = message
                    }

                    Pair(message, translation)
                }
    }

    private fun isBodyDiff(oldMessage: HasBodyModel, newMessage: HasBodyModel) =
            oldMessage.body != newMessage.body

    private fun isTitleDiff(oldMessage: HasTitleModel, newMessage: HasTitleModel) =
            oldMessage.title != newMessage.title
}
