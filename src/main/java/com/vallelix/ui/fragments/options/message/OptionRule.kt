package com.vallelix.ui.fragments.options.message

import com.vallelix.model.domain.MessageModel

/**
 * Helper function to help ease the builder
 */
fun buildRule(messageModel: MessageModel, init: Rule.() -> Unit): Rule {
    // The init block runs right away, so the returned rule is fully configured before anyone calls
    // isAllowed.
    val rule = Rule(messageModel)
    rule.init()
    return rule
}
