/*
 * Decides which group options apply to a group. Join, request membership and leave follow the
 * group's permissions. The notification toggles need an owner, admin or member role and offer the
 * opposite of the current setting.
 */
package com.vallelix.usecase

import com.vallelix.model.domain.GroupModel
import com.vallelix.model.domain.GroupPermission
import com.vallelix.model.domain.GroupRole

/** Group options in display order. */
enum class GroupOptionType {
    JOIN, REQUEST_MEMBERSHIP, LEAVE, TURN_ON_NOTIFICATIONS, TURN_OFF_NOTIFICATIONS;

    fun isAvailable(group: GroupModel): Boolean {
        val isMember = group.endUserMetadata?.role in MEMBER_ROLES
        return when (this) {
            JOIN -> group.hasPermission(GroupPermission.JOIN.permission)
            REQUEST_MEMBERSHIP -> group.hasPermission(GroupPermission.REQUEST_MEMBERSHIP.permission)
            LEAVE -> group.hasPermission(GroupPermission.LEAVE.permission)
            // A null notificationsEnabled hides both notification toggles.
            TURN_ON_NOTIFICATIONS -> isMember && group.endUserMetadata?.notificationsEnabled == false
            TURN_OFF_NOTIFICATIONS -> isMember && group.endUserMetadata?.notificationsEnabled == true
        }
    }

    private companion object {
        val MEMBER_ROLES = setOf(GroupRole.OWNER.role, GroupRole.ADMIN.role, GroupRole.MEMBER.role)
    }
}
