/*
 * Exposes the state of a Message's embedded author and delegates the base message fields to
 * LegacyMessageModel.
 */
package com.vallelix.model.domain

import com.vallelix.model.Message

class LegacyHasUserAuthorModel(message: Message) : HasUserAuthorModel, MessageModel by LegacyMessageModel(message) {

    private val authorModel = message.embedded?.author?.toModel()

    /**
     * A message with no embedded author counts as ACTIVE.
     */
    override val authorState: UserModel.UserState = authorModel?.userState ?: UserModel.UserState.ACTIVE

    /**
     * A missing author gives false.
     */
    override val isExternalAuthor: Boolean = authorModel?.isExternal == true
}
