/*
 * Domain models of groups and the enums that classify them. GroupType holds each API groupType
 * string, and toGroupType turns such a string back into a constant. GroupModel checks the user's
 * comma-separated permissions, and GroupOptionModel sorts a group type into basic or
 * organizational through two fixed sets.
 */
package com.vallelix.model.domain

import com.vallelix.usecase.GroupOptionType

data class GroupModel(
    val eid: String,
    val type: String,
    val description: String,
    val emblemThumbnailUrl: String,
    val defaultEmblemThumbnailUrl: String,
    val groupType: GroupType,
    val parent: GroupModel?,
    val hasExternalMembers: Boolean,
    val headerBackgroundUrl: String,
    val isHidden: Boolean,
    val name: String,
    val numMembers: Int,
    val endUserMetadata: EndUserMetadata?,
) {
    /**
     * Returns false when the metadata or its permissions is null. Otherwise it splits on commas
     * and matches whole entries, e.g. "join,leave" with "leave" gives true.
     */
    fun hasPermission(permission: String) = endUserMetadata?.permissions?.split(",")?.contains(permission) == true

    /**
     * isOptedIn stays nullable, so notificationsEnabled is null when the value is unknown rather
     * than false.
     */
    data class EndUserMetadata(val permissions: String?, val role: String?, val isOptedIn: Boolean?) {
        /** Whether the user gets notifications of this group. */
        val notificationsEnabled: Boolean?
            get() = isOptedIn
    }
}

data class RecipientGroupModel(
    val eid: String,
    val type: String,
    val emblemThumbnailUrl: String,
    val defaultEmblemThumbnailUrl: String,
    val groupType: GroupType,
    val parent: RecipientGroupModel?,
    val name: String,
    val endUserMetadata: EndUserMetadata?,
) {
    data class EndUserMetadata(val permissions: String?, val role: String?)
}

/** type: the API's groupType value. */
enum class GroupType(val type: String) {
    BASIC("basic"),
    PUBLIC("public"),
    PRIVATE("private"),
    SECRET("secret"),
    RESTRICTED("restricted"),
    NETWORK("network"),
    ORGANIZATION("organization"),
    BUSINESS_UNIT("business_unit"),
    DEPARTMENT("department"),
    LOCAL_DEPARTMENT("local_department"),
    UNKNOWN("unknown"),
}

/**
 * Searches only the array it is called on, such as GroupType.values(). The string must match
 * exactly, or the result is UNKNOWN, e.g. "department" gives DEPARTMENT and "Department" gives
 * UNKNOWN.
 */
fun Array<GroupType>.toGroupType(type: String): GroupType = find { it.type == type } ?: GroupType.UNKNOWN

/** Which group list is loaded: the user's groups (by kind), structured (by parent) or a search. */
enum class GroupsCollectionType {
    SEARCH,
    NON_ENTERPRISE_GROUPS,
    MY_GROUPS,
    MY_NON_ENTERPRISE_GROUPS,
    MY_BUSINESS_UNITS,
    MY_DEPARTMENTS,
    MY_LOCAL_DEPARTMENTS,
    MY_BASIC_GROUPS_STRUCTURED,
    MY_BUSINESS_UNITS_STRUCTURED,
    MY_DEPARTMENTS_STRUCTURED,
    MY_BASIC_GROUPS_SEARCH,
    MY_BUSINESS_UNITS_SEARCH,
    MY_DEPARTMENTS_SEARCH,
}

enum class GroupRole(val role: String) {
    OWNER("owner"),
    ADMIN("admin"),
    MEMBER("member"),
    PENDING("pending"),
}

enum class GroupPermission(val permission: String) {
    JOIN("join"),
    REQUEST_MEMBERSHIP("request_membership"),
    LEAVE("leave"),
    CONFIGURE_NOTIFICATIONS("configure_notifications"),
    POST_MESSAGE("post_message"),
}

data class GroupOptionModel(
    val type: GroupOptionType,
    val groupType: GroupType,
    val groupTypeLocalized: LocalizedGroupType?,
) {
    val localizedGroupType: LocalizedGroupType?
        get() = groupTypeLocalized

    /**
     * NETWORK, ORGANIZATION and UNKNOWN are in neither set, so both flags are false for them.
     */
    val isBasicGroup: Boolean
        get() = groupType in BASIC_TYPES

    val isOrganizationalGroup: Boolean
        get() = groupType in ORGANIZATIONAL_TYPES

    /**
     * The two sets share no type, so isBasicGroup and isOrganizationalGroup are never both true.
     */
    private companion object {
        val BASIC_TYPES = setOf(GroupType.BASIC, GroupType.PUBLIC, GroupType.PRIVATE, GroupType.SECRET, GroupType.RESTRICTED)
        val ORGANIZATIONAL_TYPES = setOf(GroupType.BUSINESS_UNIT, GroupType.DEPARTMENT, GroupType.LOCAL_DEPARTMENT)
    }
}
