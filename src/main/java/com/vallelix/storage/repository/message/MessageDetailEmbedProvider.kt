package com.vallelix.storage.repository.message

import com.vallelix.storage.repository.message.MessageRepository.MessageEmbedFlag
import javax.inject.Inject

/**
 * The "embed" query of a message fetch: what comes along with the message. audienceLimit caps
 * the embedded event audience (0: the server's default).
 */
class MessageDetailEmbedProvider @Inject constructor() {

    /** Fills queryMap; true when the result is complete enough to replace the stored message. */
    fun setEmbed(queryMap: HashMap<String, String>, audienceLimit: Int, flag: MessageEmbedFlag): Boolean {
        queryMap.putAll(getEmbed(audienceLimit, flag))
        return true
    }

    fun getEmbed(audienceLimit: Int, flag: MessageEmbedFlag): Map<String, String> {
        val embeds = when (flag) {
            MessageEmbedFlag.FULL_MESSAGE -> FULL_MESSAGE_EMBEDS
            MessageEmbedFlag.NEWS -> NEWS_EMBEDS
            MessageEmbedFlag.EVENT -> EVENT_EMBEDS
        }
        val query = mutableMapOf("embed" to embeds.joinToString(","))
        if (flag == MessageEmbedFlag.EVENT && audienceLimit > 0) query["limit[audience]"] = audienceLimit.toString()
        return query
    }

    private companion object {
        val FULL_MESSAGE_EMBEDS = listOf("author", "recipient", "recipients", "attachments", "images", "videos", "files", "pinner", "parent", "app", "completedBy")
        val NEWS_EMBEDS = listOf("author", "recipient", "attachments", "images", "videos", "files", "pinner")
        val EVENT_EMBEDS = listOf("author", "recipient", "audience", "pinner")
    }
}
