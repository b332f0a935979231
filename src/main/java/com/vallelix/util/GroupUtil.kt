package com.vallelix.util

import com.vallelix.model.domain.GroupModel
import com.vallelix.model.domain.GroupType

object GroupUtil {
    private val ORGANIZATIONAL = setOf(GroupType.ORGANIZATION, GroupType.BUSINESS_UNIT, GroupType.DEPARTMENT, GroupType.LOCAL_DEPARTMENT)

    /** Organizational groups show their type's default emblem; other groups their own, if set. */
    @JvmStatic
    fun getEmblemUrlByGroupType(model: GroupModel): String? {
        val own = model.emblemThumbnailUrl.takeIf { it.isNotBlank() && model.groupType !in ORGANIZATIONAL }
        return own ?: model.defaultEmblemThumbnailUrl.takeIf { it.isNotBlank() }
    }
}
