/*
 * Creates a Rule for the group, runs init with it as receiver, then returns it.
 */
package com.vallelix.ui.fragments.options.group

import com.vallelix.model.domain.GroupModel

fun buildGroupOptionRule(groupModel: GroupModel, init: Rule.() -> Unit): Rule {
    val rule = Rule(groupModel)
    init(rule)
    return rule
}
