/*
 * Carries a group type, alone for basic groups or paired with its localized group type for
 * organizational ones.
 */
package com.vallelix.usecase.model

import com.vallelix.model.domain.GroupType
import com.vallelix.model.domain.LocalizedGroupType

sealed class GenericGroup {
    data class Basic(val groupType: GroupType) : GenericGroup()
    data class Organizational(
        val groupType: GroupType,
        val localizedGroupType: LocalizedGroupType
    ) : GenericGroup()
}
