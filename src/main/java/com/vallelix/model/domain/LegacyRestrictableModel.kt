/*
 * Works out one restriction state from a Message's status, lock flag and comment flag, and
 * delegates the base fields.
 */
package com.vallelix.model.domain

import com.vallelix.model.Message

class LegacyRestrictableModel(message: Message) : RestrictableModel, MessageModel by LegacyMessageModel(message) {

    /**
     * The branches are checked in order, so scheduled messages ignore isCommentable. For example,
     * scheduled and unlocked gives NO_INTERACTIONS even when comments are allowed. Otherwise,
     * locked and uncommentable gives LOCKED_NO_INTERACTIONS.
     */
    override val restrictionState = when {
        message.status == Message.Status.SCHEDULED && message.isLocked -> RestrictableModel.State.LOCKED
        message.status == Message.Status.SCHEDULED && !message.isLocked -> RestrictableModel.State.NO_INTERACTIONS
        message.isLocked && !message.isCommentable -> RestrictableModel.State.LOCKED_NO_INTERACTIONS
        message.isLocked -> RestrictableModel.State.LOCKED
        !message.isCommentable -> RestrictableModel.State.NO_INTERACTIONS
        else -> RestrictableModel.State.OPEN
    }
}
