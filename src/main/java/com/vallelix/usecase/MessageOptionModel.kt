/*
 * Pairs a message eid and message type with an option type and an optional pin expiry.
 */
package com.vallelix.usecase

import com.vallelix.model.domain.MessageModel
import org.threeten.bp.ZonedDateTime

data class MessageOptionModel(val messageEid: String, val type: OptionType, val messageType: MessageModel.Type, val pinnedUntilDate: ZonedDateTime? = null)
