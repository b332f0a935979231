/*
 * Collects the conditions that decide whether the end user may use a group option, then checks
 * them against the group's end-user metadata. byRole, byPermission and custom add entries, and
 * isAllowed requires the role, permission and custom checks all to pass. Each list passes when
 * empty, so a Rule with no conditions always allows. The lists only grow, so calling a builder
 * twice adds to the earlier entries.
 */
package com.vallelix.ui.fragments.options.group

import com.vallelix.model.domain.GroupModel
import com.vallelix.model.domain.GroupPermission
import com.vallelix.model.domain.GroupRole
import com.vallelix.ui.fragments.options.RuleMarker
import com.vallelix.ui.fragments.options.RuleType
import com.vallelix.ui.fragments.options.RuleTypeMap

@RuleMarker
class Rule(private val groupModel: GroupModel) {
    val roles = ArrayList<Pair<Boolean, GroupRole>>()
    val permissions = ArrayList<GroupPermission>()
    val custom = ArrayList<Boolean>()

    fun byRole(init: RuleTypeMap<GroupRole>.() -> Unit) {
        roles.addAll(RuleTypeMap<GroupRole>().apply(init))
    }

    fun byPermission(init: RuleType<GroupPermission>.() -> Unit) {
        permissions.addAll(RuleType<GroupPermission>().apply(init))
    }

    fun custom(block: () -> Boolean) {
        // The block runs at registration, not in isAllowed, so its Boolean is fixed when the rule
        // is built.
        custom.add(block())
    }

    fun isAllowed(): Boolean {
        val myRole = groupModel.endUserMetadata?.role
        val myPermissions = groupModel.endUserMetadata?.permissions

        // Passes if an allowed role equals the user's role, or a denied role differs from it
        val isRoleAllowed = if (roles.size > 0) {
            // With null metadata myRole is null, so an allowed entry matches only a null role,
            // while any denied entry with a non-null role passes.
            roles.any { it.first && it.second.role == myRole } || roles.any { !it.first && it.second.role != myRole }
        } else true

        val arePermissionAllowed = if (permissions.size > 0) {
            // With null metadata or permissions, each required permission counts as missing, so
            // any permission entry denies.
            permissions.all { myPermissions?.contains(it.permission) ?: false }
        } else true

        // Every custom result must be true; any false custom block denies.
        val customResult = if (custom.size > 0) custom.all { it } else true

        return isRoleAllowed && arePermissionAllowed && customResult
    }
}
