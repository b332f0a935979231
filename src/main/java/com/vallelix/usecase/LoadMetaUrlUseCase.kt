/*
 * Fetches link-preview metadata for a URL and presents it as an EmbedUrlModel by wrapping the
 * returned embed in a placeholder Message; subscription and downstream delivery both run on the
 * injected IO scheduler.
 */
package com.vallelix.usecase

import com.vallelix.api.MessageService
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.Message
import com.vallelix.model.domain.EmbedUrlModel
import com.vallelix.model.domain.LegacyEmbedUrlModel
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import javax.inject.Inject

class LoadMetaUrlUseCase @Inject constructor(
    private val api: MessageService,
    @IoScheduler private val ioScheduler: Scheduler,
) {

    fun execute(url: String): Single<EmbedUrlModel> {
        return api.getUrlMetadata(url)
            .map<EmbedUrlModel> { embed ->
                LegacyEmbedUrlModel(dummyMessage(embed))
            }
            .subscribeOn(ioScheduler)
            .observeOn(ioScheduler)
    }

    /**
     * Builds a Message that holds only the given embed, with fixed placeholder identifiers, so it
     * fits the Message-taking constructor of LegacyEmbedUrlModel.
     */
    private fun dummyMessage(embed: Message.Embed) = Message().apply {
        eid = "fake_eid"
        type = "fake_type"
        messageType = "fake_message"
        embeds = arrayOf(embed)
    }
}
