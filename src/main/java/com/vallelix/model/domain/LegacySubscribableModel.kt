/*
 * Exposes a Message's subscription state; a message with no user metadata counts as unsubscribed.
 */
package com.vallelix.model.domain

import com.vallelix.model.Message

class LegacySubscribableModel(message: Message) : SubscribableModel, MessageModel by LegacyMessageModel(message) {

    override val isSubscribed: Boolean = message.endUserMetadata?.isSubscribed() ?: false
}
