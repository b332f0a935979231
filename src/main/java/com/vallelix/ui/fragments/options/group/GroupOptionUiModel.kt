/*
 * One option row: type is what a tap reports, icon is a drawable resource id, description shows
 * only when not blank.
 */
package com.vallelix.ui.fragments.options.group

import com.vallelix.usecase.GroupOptionType

data class GroupOptionUiModel(
    val type: GroupOptionType,
    val title: String,
    val icon: Int,
    val description: String? = null
)
