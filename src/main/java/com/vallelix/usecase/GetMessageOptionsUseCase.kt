/*
 * Builds the option list for one message from its stored copy, its translation and its network,
 * emitting at most once.
 */
package com.vallelix.usecase

import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.dagger.IoScheduler
import com.vallelix.storage.repository.MessageRepository
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository
import com.vallelix.storage.repository.message.MessageTranslationRepository
import com.vallelix.util.combineLatestWithPair

import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

class GetMessageOptionsUseCase @Inject constructor(
    @IoScheduler private val ioScheduler: Scheduler,
    private val messageRepository: MessageRepository,
    private val translationRepository: MessageTranslationRepository,
    private val getNetworkUseCase: GetNetworkUseCase,
    private val featureToggleRepository: FeatureToggleRepository,
) {

    fun execute(messageEid: String, networkEid: String, ignoringOptions: Set<OptionType>): Maybe<List<MessageOptionModel>> {
        // An unknown network returns an empty Maybe without subscribing to either repository.
        val network = getNetworkUseCase.getNetwork(networkEid)
        return network?.let {
            // filterSome skips the absent message values, so nothing is emitted until the message
            // exists. firstElement then takes one message and translation pair and ends the
            // subscription, and ignoringOptions is passed through unchanged.
            messageRepository
                .observeByEid(messageEid)
                .filterSome()
                .combineLatestWithPair(translationRepository.observeByEid(messageEid))
                .observeOn(ioScheduler)
                .firstElement()
                .map { (message, translation) ->
                    message.toMessageOptions(translation, network, ignoringOptions)
                }
        } ?: Maybe.empty()
    }
}
