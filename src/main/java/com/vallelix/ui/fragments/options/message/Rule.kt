/*
 * Collects criteria for one message and decides whether an option applies to it. byType and
 * byPermission run a RuleType builder and copy its elements into private sets. custom stores the
 * Boolean a block returns. isAllowed combines all three, and an empty criterion set places no
 * limit.
 */
package com.vallelix.ui.fragments.options.message

import com.vallelix.model.domain.MessageModel
import com.vallelix.ui.fragments.options.RuleMarker
import com.vallelix.ui.fragments.options.RuleType

@RuleMarker
class Rule constructor(private val messageModel: MessageModel) {
    private val mutableTypes = mutableSetOf<MessageModel.Type>()
    private val mutablePermissions = mutableSetOf<MessageModel.MessagePermission>()
    private val mutableCustom = mutableSetOf<Boolean>()

    val types: Set<MessageModel.Type> get() = mutableTypes
    val permissions: Set<MessageModel.MessagePermission> get() = mutablePermissions
    val custom: Set<Boolean> get() = mutableCustom

    fun byType(init: RuleType<MessageModel.Type>.() -> Unit) {
        val type = RuleType<MessageModel.Type>()
        type.init()
        mutableTypes.addAll(type)
    }

    fun byPermission(init: RuleType<MessageModel.MessagePermission>.() -> Unit) {
        val type = RuleType<MessageModel.MessagePermission>()
        type.init()
        mutablePermissions.addAll(type)
    }

    /**
     * The block runs here, not in isAllowed, so its result is fixed when the rule is built.
     */
    fun custom(block: () -> Boolean) {
        mutableCustom.add(block())
    }

    /**
     * Returns true only when each non-empty criterion passes, so a rule with no criteria allows
     * every message.
     */
    fun isAllowed(): Boolean {
        var isTypeValid = true
        if (types.isNotEmpty()) {
            isTypeValid = types.contains(messageModel.type)
        }

        var isPermissionsValid = true
        if (permissions.isNotEmpty()) {
            // Each listed permission's permission value must be on the message, and one missing
            // entry makes this false.
            isPermissionsValid = permissions.all { messageModel.permissions.contains(it.permission) }
        }

        var isCustomValid = true
        if (custom.isNotEmpty()) {
            // Repeated results collapse in the set. Every custom block must have yielded true.
            isCustomValid = custom.all { it }
        }

        return isTypeValid && isPermissionsValid && isCustomValid
    }
}
