/*
 * Turns a message type and an option kind into the localized text that the message options menu
 * and its confirmation dialogs show, reading every string from Android resources through the
 * injected Context. A confirmation dialog's title, description and button come from three separate
 * methods, and for DELETE and EDIT the title and description delegate to per-type helpers. Pin
 * texts fill in the pinner's name and a formatted end time. The class keeps no state beyond the
 * Context, so the methods can be called in any order. A null result means there is no text for
 * that combination.
 */
package com.vallelix.ui.fragments.options.message

import android.content.Context

import com.vallelix.extensions.beautify
import com.vallelix.model.domain.MessageModel
import com.vallelix.usecase.OptionType

import nl.vallelix.socrates.R

import org.threeten.bp.ZonedDateTime
import javax.inject.Inject

/**
 * The only field is the Context, and each method resolves its strings through it when called, so
 * results follow that context's resources and configuration.
 */
class MessageOptionsStringProvider @Inject constructor(private val context: Context) {

    /**
     * Polls get their own title, and every other type gets the generic confirm title. The title is
     * therefore never null, even for types where getDeleteConfirmBody returns null.
     */
    fun getDeleteConfirmTitle(messageType: MessageModel.Type): String {
        return when (messageType) {
            MessageModel.Type.POLL -> context.getString(R.string.MESSAGE_POLL_DELETE)
            else -> context.getString(R.string.CONFIRM)
        }
    }

    /**
     * Only polls have an edit confirmation title. For every other type this returns null, and
     * getConfirmationTitle passes that null on for EDIT.
     */
    fun getEditConfirmTitle(messageType: MessageModel.Type): String? {
        return when (messageType) {
            MessageModel.Type.POLL -> context.getString(R.string.POLL_EDIT_CONFIRM_TITLE)
            else -> null
        }
    }

    fun getReplacePinTitle(): String {
        return context.getString(R.string.MESSAGE_PIN_REPLACE_TITLE)
    }

    /**
     * The resource is chosen by whether an end time is set. If the pinner name chain yields null,
     * an empty string fills the name slot, so the text is still formatted rather than failing.
     */
    fun getReplacePinDescription(info: MessageOptionResult.ReplacePinConfirmation.UpdateToBeReplacedInfo): String {
        // Copying the property into a local lets the null check below narrow it to non-null for
        // toInstant().
        val pinnedUntil =  info.pinnedUntil;
        return if (pinnedUntil != null) {
            // The ZonedDateTime is turned into an Instant before beautify, so only the moment in
            // time reaches the formatter. Example: pinnerName null and pinnedUntil set gives
            // MESSAGE_PIN_REPLACE_DESCRIPTION_UNTIL with "" and the formatted time.
            context.getString(R.string.MESSAGE_PIN_REPLACE_DESCRIPTION_UNTIL, info.pinnerName?.fullName ?: "", pinnedUntil.toInstant().beautify(context))
        } else {
            context.getString(R.string.MESSAGE_PIN_REPLACE_DESCRIPTION, info.pinnerName?.fullName ?: "")
        }
    }

    /**
     * This is the same resource that getConfirmationButton returns for PIN.
     */
    fun getReplacePinConfirmationButton(): String {
        return context.getString(R.string.MESSAGE_PIN_ACTION)
    }

    /**
     * Types that reach the else branch get null. Their DELETE confirmation then has a title from
     * getDeleteConfirmTitle but no body. UPDATE and BROADCAST share one text.
     */
    fun getDeleteConfirmBody(messageType: MessageModel.Type): String? {
        return when (messageType) {
            MessageModel.Type.UPDATE, MessageModel.Type.BROADCAST -> context.getString(R.string.MESSAGE_CONFIRM_DELETE)
            MessageModel.Type.COMMENT -> context.getString(R.string.MESSAGE_COMMENT_CONFIRM_DELETE)
            MessageModel.Type.NEWS -> context.getString(R.string.NEWS_CONFIRM_DELETE)
            MessageModel.Type.POLL -> context.getString(R.string.POLL_CONFIRM_DELETE)
            MessageModel.Type.EVENT -> context.getString(R.string.MESSAGE_EVENT_DELETE_DESCRIPTION)
            else -> null
        }
    }

    fun getEditConfirmBody(messageType: MessageModel.Type): String? {
        return when (messageType) {
            MessageModel.Type.POLL -> context.getString(R.string.POLL_EDIT_CONFIRM_DESCRIPTION)
            else -> null
        }
    }

    /**
     * The CANCEL_EVENT title does not depend on the message type. PIN and UNPIN titles exist only
     * for NEWS, UPDATE and BROADCAST. Any other option yields null.
     */
    fun getConfirmationTitle(
        optionType: OptionType,
        messageType: MessageModel.Type
    ): String? {
        return when (optionType) {
            OptionType.DELETE -> getDeleteConfirmTitle(messageType)
            OptionType.EDIT -> getEditConfirmTitle(messageType)
            // Example: UNPIN on a POLL gives a null title here, while getConfirmationDescription
            // still returns the unpin description.
            OptionType.UNPIN -> when (messageType) {
                MessageModel.Type.NEWS -> context.getString(R.string.NEWS_PIN_UNPIN_TITLE)
                MessageModel.Type.UPDATE, MessageModel.Type.BROADCAST -> context.getString(R.string.MESSAGE_PIN_UNPIN_TITLE)
                else -> null
            }
            OptionType.PIN -> when (messageType) {
                MessageModel.Type.NEWS -> context.getString(R.string.NEWS_PIN_TITLE)
                MessageModel.Type.UPDATE, MessageModel.Type.BROADCAST -> context.getString(R.string.MESSAGE_PIN_CONFIRMATION_TITLE)
                else -> null
            }
            OptionType.CANCEL_EVENT -> context.getString(R.string.MESSAGE_EVENT_CANCEL)
            else -> null
        }
    }

    fun getConfirmationDescription(
        optionType: OptionType,
        messageType: MessageModel.Type
    ): String? {
        // Unlike the title, the PIN and UNPIN descriptions here are the same for every message
        // type.
        return when (optionType) {
            OptionType.DELETE -> getDeleteConfirmBody(messageType)
            OptionType.EDIT -> getEditConfirmBody(messageType)
            OptionType.UNPIN -> context.getString(R.string.MESSAGE_PIN_UNPIN_DESCRIPTION)
            OptionType.PIN -> context.getString(R.string.MESSAGE_PIN_DESCRIPTION)
            OptionType.CANCEL_EVENT -> context.getString(R.string.MESSAGE_EVENT_CANCEL_DESCRIPTION)
            else -> null
        }
    }

    /**
     * The button depends only on the option. EDIT reuses the DIALOG_TOS_CONTINUE resource and
     * CANCEL_EVENT reuses DISMISS_BUTTON_TITLE, so editing those resources changes these buttons
     * too.
     */
    fun getConfirmationButton(optionType: OptionType): String? {
        return when (optionType) {
            OptionType.DELETE -> context.getString(R.string.ACTION_DELETE)
            OptionType.UNPIN -> context.getString(R.string.MESSAGE_PIN_UNPIN_ACTION)
            OptionType.PIN -> context.getString(R.string.MESSAGE_PIN_ACTION)
            OptionType.EDIT -> context.getString(R.string.DIALOG_TOS_CONTINUE)
            OptionType.CANCEL_EVENT -> context.getString(R.string.DISMISS_BUTTON_TITLE)
            else -> null
        }
    }

    fun getConfigurePinTitle(): String {
        return context.getString(R.string.MESSAGE_PIN_CONFIGURE_TITLE)
    }

    fun getConfigurePinButton(): String {
        return context.getString(R.string.SAVE_BUTTON)
    }

    /**
     * This shares its resource with the PIN confirmation description, so one resource change
     * alters both texts.
     */
    fun getConfigurePinDescription(): String {
        return context.getString(R.string.MESSAGE_PIN_DESCRIPTION)
    }

    /**
     * A null time gives null, not an empty string. A non-null time is formatted through its
     * Instant, as in getReplacePinDescription.
     */
    fun getStringForUnpin(time: ZonedDateTime?): String? {
        return if (time == null) {
            null
        } else {
            context.getString(R.string.MESSAGE_PIN_PINNED_UNTIL, time.toInstant().beautify(context))
        }
    }

    /**
     * This method and the next two supply the title, body and positive button of the vote-retract
     * confirmation.
     */
    fun getRetractConfirmTitle(): String {
        return context.getString(R.string.CONFIRM_RETRACT_VOTE)
    }

    fun getRetractConfirmBody(): String {
        return context.getString(R.string.CONFIRM_RETRACT_VOTE_DESCRIPTION)
    }

    fun getRetractPositiveButton(): String {
        return context.getString(R.string.RETRACT)
    }

    /**
     * Every label below is resolved from resources on each call, whatever the option, and only one
     * is returned. Other screens' names for the same option share its label; unmapped options
     * get null.
     */
    fun getString(messageType: MessageModel.Type, optionType: OptionType): String? {
        // EVENT has a delete label but gets no edit label below.
        val messageDelete = when (messageType) {
            MessageModel.Type.UPDATE, MessageModel.Type.BROADCAST -> context.getString(R.string.MESSAGE_UPDATE_DELETE)
            MessageModel.Type.COMMENT -> context.getString(R.string.MESSAGE_COMMENT_DELETE)
            MessageModel.Type.NEWS -> context.getString(R.string.NEWS_DELETE)
            MessageModel.Type.POLL -> context.getString(R.string.MESSAGE_POLL_DELETE)
            MessageModel.Type.EVENT -> context.getString(R.string.MESSAGE_EVENT_DELETE)
            else -> null
        }
        val messageEdit = when (messageType) {
            MessageModel.Type.UPDATE, MessageModel.Type.BROADCAST -> context.getString(R.string.MESSAGE_UPDATE_EDIT)
            MessageModel.Type.COMMENT -> context.getString(R.string.MESSAGE_COMMENT_EDIT)
            MessageModel.Type.NEWS -> context.getString(R.string.NEWS_EDIT)
            MessageModel.Type.POLL -> context.getString(R.string.MESSAGE_POLL_EDIT)
            else -> null
        }
        // NEWS gets null in both comment toggles and uses newsCommentsOff/newsCommentsOn instead.
        // The two sets of types do not overlap, so each type has at most one toggle label per
        // direction.
        val commentsOff = when (messageType) {
            MessageModel.Type.UPDATE, MessageModel.Type.BROADCAST,
            MessageModel.Type.POLL, MessageModel.Type.COMMENT,
            MessageModel.Type.EVENT -> context.getString(R.string.NOTIFICATIONS_OFF)
            else -> null
        }
        val commentsOn = when (messageType) {
            MessageModel.Type.UPDATE, MessageModel.Type.BROADCAST,
            MessageModel.Type.POLL,MessageModel.Type.COMMENT,
            MessageModel.Type.EVENT -> context.getString(R.string.NOTIFICATIONS_ON)
            else -> null
        }
        val newsCommentsOff = when (messageType) {
            MessageModel.Type.NEWS -> context.getString(R.string.NEWS_COMMENTS_OFF)
            else -> null
        }
        val newsCommentsOn = when (messageType) {
            MessageModel.Type.NEWS -> context.getString(R.string.NEWS_COMMENTS_ON)
            else -> null
        }
        // COMMENT and EVENT get null for both lock and unlock.
        val lock = when (messageType) {
            MessageModel.Type.UPDATE, MessageModel.Type.BROADCAST -> context.getString(R.string.MESSAGE_LOCK)
            MessageModel.Type.NEWS -> context.getString(R.string.NEWS_LOCK)
            MessageModel.Type.POLL -> context.getString(R.string.MESSAGE_POLL_LOCK)
            else -> null
        }
        val unlock = when (messageType) {
            MessageModel.Type.UPDATE, MessageModel.Type.BROADCAST -> context.getString(R.string.MESSAGE_UNLOCK)
            MessageModel.Type.NEWS -> context.getString(R.string.NEWS_UNLOCK)
            MessageModel.Type.POLL -> context.getString(R.string.MESSAGE_POLL_UNLOCK)
            else -> null
        }
        // Pin labels exist for the same three types as the PIN/UNPIN branches of
        // getConfirmationTitle. For NEWS this reuses NEWS_PIN_TITLE, the same resource as that
        // confirmation title.
        val pinToTop = when (messageType) {
            MessageModel.Type.NEWS -> context.getString(R.string.NEWS_PIN_TITLE)
            MessageModel.Type.BROADCAST, MessageModel.Type.UPDATE -> context.getString(R.string.MESSAGE_PIN_TITLE)
            else -> null
        }
        val removeFromTop = when (messageType) {
            MessageModel.Type.NEWS -> context.getString(R.string.NEWS_PIN_REMOVE)
            MessageModel.Type.BROADCAST, MessageModel.Type.UPDATE -> context.getString(R.string.MESSAGE_PIN_REMOVE)
            else -> null
        }
        // Example: COMMENTS_OFF with NEWS returns null, because commentsOff has no NEWS branch.
        // NEWS_COMMENTS_OFF with NEWS returns the news label.
        return when (optionType) {
            OptionType.DELETE -> messageDelete
            OptionType.EDIT -> messageEdit
            OptionType.COMMENTS_OFF, OptionType.NOTIFICATIONS_OFF -> commentsOff
            OptionType.COMMENTS_ON, OptionType.NOTIFICATIONS_ON -> commentsOn
            OptionType.NEWS_COMMENTS_OFF, OptionType.NOT_COMMENTABLE -> newsCommentsOff
            OptionType.NEWS_COMMENTS_ON, OptionType.COMMENTABLE -> newsCommentsOn
            OptionType.LOCK -> lock
            OptionType.UNLOCK -> unlock
            OptionType.PIN -> pinToTop
            OptionType.UNPIN -> removeFromTop
            // This branch and the four after it return labels that ignore the message type.
            OptionType.RETRACT, OptionType.UN_VOTE -> context.getString(R.string.MESSAGE_POLL_RETRACT_VOTE)
            OptionType.END_POLL -> context.getString(R.string.MESSAGE_POLL_END)
            OptionType.CANCEL_EVENT -> context.getString(R.string.MESSAGE_EVENT_CANCEL)
            OptionType.REINSTATE_EVENT -> context.getString(R.string.MESSAGE_EVENT_REINSTATE)
            OptionType.EDIT_HISTORY -> context.getString(R.string.MESSAGE_SHOW_EDIT_HISTORY)
            // Translate labels exist only for COMMENT, UPDATE and NEWS. Here BROADCAST is not
            // grouped with UPDATE, so it falls to null.
            OptionType.TRANSLATE -> when (messageType) {
                MessageModel.Type.COMMENT -> context.getString(R.string.TRANSLATE_COMMENT)
                MessageModel.Type.UPDATE -> context.getString(R.string.TRANSLATE_UPDATE)
                MessageModel.Type.NEWS -> context.getString(R.string.TRANSLATE_NEWS)
                else -> null
            }
            // Both option names map to one label, whatever the message type.
            OptionType.SHOW_ORIGINAL, OptionType.REMOVE_TRANSLATION -> context.getString(R.string.SHOW_ORIGINAL)
            else -> null
        }
    }
}
