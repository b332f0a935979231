/*
 * Builds the ordered option list for a message menu. Each check adds at most one option, in the
 * order the checks are written, and options in ignoring are dropped at the end. Permissions come
 * from a comma-separated string and are matched after trimming.
 */
package com.vallelix.usecase

import com.gojuno.koptional.Optional
import com.vallelix.model.Network
import com.vallelix.model.domain.EditableModel
import com.vallelix.model.domain.HasBodyModel
import com.vallelix.model.domain.HasPinModel
import com.vallelix.model.domain.HasPollModel
import com.vallelix.model.domain.MessageModel
import com.vallelix.model.domain.MessageModel.MessagePermission
import com.vallelix.model.domain.MessageModel.Type
import com.vallelix.model.domain.RestrictableModel
import com.vallelix.model.domain.SubscribableModel
import com.vallelix.model.domain.TranslationModel

/**
 * The options the user has on this message, from its permissions and state. Lock, pin and end poll need the
 * delete permission (the author or an admin), like MessagePermission says.
 */
@Suppress("ComplexMethod", "UNUSED_PARAMETER")
fun MessageModel.toMessageOptions(
    translation: Optional<TranslationModel>,
    network: Network,
    ignoring: Set<OptionType>,
): List<MessageOptionModel> {
    // For example, "edit, delete" becomes the set {edit, delete}.
    val granted = permissions.split(",").map { it.trim() }.toSet()
    fun has(permission: MessagePermission) = permission.permission in granted
    val options = mutableListOf<OptionType>()

    // Pinning is offered only on news and updates, as the opposite of the current pin state.
    if (this is HasPinModel && (type == Type.NEWS || type == Type.UPDATE) && has(MessagePermission.DELETE)) {
        options += if (pinned) OptionType.UNPIN else OptionType.PIN
    }
    if (has(MessagePermission.EDIT) && type != Type.EVENT) options += OptionType.EDIT
    if (this is EditableModel && editedDate != null) options += OptionType.EDIT_HISTORY
    // An existing translation can always be removed; otherwise only non-blank bodies of comments,
    // updates and news can be translated.
    if (translation.toNullable() != null) {
        options += OptionType.REMOVE_TRANSLATION
    } else if (this is HasBodyModel && body.isNotBlank() && type in TRANSLATABLE) {
        options += OptionType.TRANSLATE
    }
    if (this is SubscribableModel && type != Type.NEWS) {
        options += if (isSubscribed) OptionType.NOTIFICATIONS_OFF else OptionType.NOTIFICATIONS_ON
    }
    // For example, news with lock permission, comments on and not locked gives NOT_COMMENTABLE,
    // then LOCK.
    if (this is RestrictableModel && has(MessagePermission.LOCK)) {
        if (type == Type.NEWS) {
            options += if (restrictionState.isCommentsDisabled) OptionType.COMMENTABLE else OptionType.NOT_COMMENTABLE
        }
        if (type in LOCKABLE) options += if (restrictionState.isLocked) OptionType.UNLOCK else OptionType.LOCK
    }
    // Ended polls offer neither option; UN_VOTE needs both a cast vote and the vote permission.
    if (this is HasPollModel && !isEnded) {
        if (hasUserVoted && has(MessagePermission.VOTE_POLL)) options += OptionType.UN_VOTE
        if (has(MessagePermission.END_POLL)) options += OptionType.END_POLL
    }
    if (type == Type.EVENT) {
        if (has(MessagePermission.CANCEL_EVENT)) options += OptionType.CANCEL_EVENT
        if (has(MessagePermission.REINSATE_EVENT)) options += OptionType.REINSTATE_EVENT
    }
    // Delete, when permitted, is the last option.
    if (has(MessagePermission.DELETE)) options += OptionType.DELETE

    val pinnedUntil = (this as? HasPinModel)?.pinnedUntil
    // Each option carries the message eid, its type and pinnedUntil, which is null for messages
    // that can't be pinned.
    return options.filterNot { it in ignoring }.map { MessageOptionModel(eid, it, type, pinnedUntil) }
}

private val TRANSLATABLE = setOf(Type.UPDATE, Type.COMMENT, Type.NEWS)
private val LOCKABLE = setOf(Type.UPDATE, Type.NEWS, Type.POLL)
