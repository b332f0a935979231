/*
 * Plain value holder for the three MessageModel properties, compared by value as a data class.
 */
package com.vallelix.model.domain

data class MessageModelImpl(
    override val eid: String,
    override val type: MessageModel.Type,
    override val permissions: String
): MessageModel
