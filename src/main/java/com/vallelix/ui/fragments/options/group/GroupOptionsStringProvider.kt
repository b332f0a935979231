/*
 * Turns a group option into the text the options screen shows: a title for every option type, and
 * a description and a confirmation prompt for the two notification types. Descriptions and prompts
 * follow one decision order. A basic group gets the generic group text, and a group that is
 * neither basic nor organizational gets null. An organizational group gets text picked by its
 * localized group type, or the business-unit text when that type is null. Each function is
 * stateless and reads strings from the injected Context, so callers may use them in any order.
 */
package com.vallelix.ui.fragments.options.group

import android.content.Context
import com.vallelix.model.domain.GroupOptionModel
import com.vallelix.model.domain.LocalizedGroupType
import com.vallelix.usecase.GroupOptionType
import javax.inject.Inject
import nl.vallelix.socrates.R

class GroupOptionsStringProvider @Inject constructor(private val context: Context) {
    /**
     * The when has no else branch, so every GroupOptionType value must map to a title here, and a
     * new value needs its own branch before this compiles.
     */
    fun getTitle(type: GroupOptionType): String {
        return when (type) {
            GroupOptionType.JOIN -> context.getString(R.string.GROUP_TIMELINE_MEMBERSHIP_JOIN_ACTION)
            GroupOptionType.REQUEST_MEMBERSHIP -> context.getString(R.string.GROUP_ACTION_REQUEST_MEMBERSHIP)
            GroupOptionType.LEAVE -> context.getString(R.string.GROUP_ACCESSIBILITY_LEAVE)
            GroupOptionType.TURN_ON_NOTIFICATIONS -> context.getString(R.string.GROUP_NOTIFICATION_TURN_ON)
            GroupOptionType.TURN_OFF_NOTIFICATIONS -> context.getString(R.string.GROUP_NOTIFICATION_TURN_OFF)
        }
    }

    /**
     * Returns null for every type other than the two notification types; only those have
     * descriptions.
     */
    fun getDescription(groupOptionModel: GroupOptionModel): String? {
        return when (groupOptionModel.type) {
            GroupOptionType.TURN_ON_NOTIFICATIONS -> {
                // isBasicGroup is checked before isOrganizationalGroup, so a model flagged as both
                // gets the generic group text, not a type-specific one.
                if (groupOptionModel.isBasicGroup) {
                    context.getString(R.string.GROUP_NOTIFICATION_TURN_ON_DESCRIPTION)
                } else {
                    // This return leaves getDescription itself, not only the when branch, so a
                    // group that is neither basic nor organizational has no description.
                    if (!groupOptionModel.isOrganizationalGroup) return null
                    // The inner when covers every LocalizedGroupType. For example, an
                    // organizational group of type REGION gets the region turn-on text, while one
                    // whose localizedGroupType is null falls through the elvis operator to the
                    // business-unit text.
                    groupOptionModel.localizedGroupType?.let {
                        when (it) {
                            LocalizedGroupType.BUSINESS_UNIT -> context.getString(R.string.business_unit_NOTIFICATION_TURN_ON_DESCRIPTION)
                            LocalizedGroupType.DEPARTMENT -> context.getString(R.string.department_NOTIFICATION_TURN_ON_DESCRIPTION)
                            LocalizedGroupType.LOCAL_DEPARTMENT -> context.getString(R.string.local_department_NOTIFICATION_TURN_ON_DESCRIPTION)
                            LocalizedGroupType.DIVISION -> context.getString(R.string.division_NOTIFICATION_TURN_ON_DESCRIPTION)
                            LocalizedGroupType.LOCATION -> context.getString(R.string.location_NOTIFICATION_TURN_ON_DESCRIPTION)
                            LocalizedGroupType.STORE -> context.getString(R.string.store_NOTIFICATION_TURN_ON_DESCRIPTION)
                            LocalizedGroupType.TEAM -> context.getString(R.string.team_NOTIFICATION_TURN_ON_DESCRIPTION)
                            LocalizedGroupType.REGION -> context.getString(R.string.region_NOTIFICATION_TURN_ON_DESCRIPTION)
                        }
                    } ?: context.getString(R.string.business_unit_NOTIFICATION_TURN_ON_DESCRIPTION)
                }
            }
            // Mirrors the turn-on branch with TURN_OFF resources; when a LocalizedGroupType is
            // added, both branches need a new entry.
            GroupOptionType.TURN_OFF_NOTIFICATIONS -> {
                if (groupOptionModel.isBasicGroup) {
                    context.getString(R.string.GROUP_NOTIFICATION_TURN_OFF_DESCRIPTION)
                } else {
                    if (!groupOptionModel.isOrganizationalGroup) return null
                    groupOptionModel.localizedGroupType?.let {
                        when (it) {
                            LocalizedGroupType.BUSINESS_UNIT -> context.getString(R.string.business_unit_NOTIFICATION_TURN_OFF_DESCRIPTION)
                            LocalizedGroupType.DEPARTMENT -> context.getString(R.string.department_NOTIFICATION_TURN_OFF_DESCRIPTION)
                            LocalizedGroupType.LOCAL_DEPARTMENT -> context.getString(R.string.local_department_NOTIFICATION_TURN_OFF_DESCRIPTION)
                            LocalizedGroupType.DIVISION -> context.getString(R.string.division_NOTIFICATION_TURN_OFF_DESCRIPTION)
                            LocalizedGroupType.LOCATION -> context.getString(R.string.location_NOTIFICATION_TURN_OFF_DESCRIPTION)
                            LocalizedGroupType.STORE -> context.getString(R.string.store_NOTIFICATION_TURN_OFF_DESCRIPTION)
                            LocalizedGroupType.TEAM -> context.getString(R.string.team_NOTIFICATION_TURN_OFF_DESCRIPTION)
                            LocalizedGroupType.REGION -> context.getString(R.string.region_NOTIFICATION_TURN_OFF_DESCRIPTION)
                        }
                    } ?: context.getString(R.string.business_unit_NOTIFICATION_TURN_OFF_DESCRIPTION)
                }
            }
            else -> null
        }
    }

    /**
     * Uses the same decision order as getDescription with PROMPT resources, so for one model the
     * prompt and the description are either both null or both present.
     */
    fun getPrompt(groupOptionModel: GroupOptionModel): String? {
        return when (groupOptionModel.type) {
            GroupOptionType.TURN_ON_NOTIFICATIONS -> {
                if (groupOptionModel.isBasicGroup) {
                    context.getString(R.string.GROUP_NOTIFICATION_TURN_ON_PROMPT)
                } else {
                    // As in getDescription, this return exits the whole function with null for a
                    // group that is neither basic nor organizational.
                    if (!groupOptionModel.isOrganizationalGroup) return null
                    // A null localizedGroupType falls back to the business-unit turn-on prompt.
                    groupOptionModel.localizedGroupType?.let {
                        when (it) {
                            LocalizedGroupType.BUSINESS_UNIT -> context.getString(R.string.business_unit_NOTIFICATION_TURN_ON_PROMPT)
                            LocalizedGroupType.DEPARTMENT -> context.getString(R.string.department_NOTIFICATION_TURN_ON_PROMPT)
                            LocalizedGroupType.LOCAL_DEPARTMENT -> context.getString(R.string.local_department_NOTIFICATION_TURN_ON_PROMPT)
                            LocalizedGroupType.DIVISION -> context.getString(R.string.division_NOTIFICATION_TURN_ON_PROMPT)
                            LocalizedGroupType.LOCATION -> context.getString(R.string.location_NOTIFICATION_TURN_ON_PROMPT)
                            LocalizedGroupType.STORE -> context.getString(R.string.store_NOTIFICATION_TURN_ON_PROMPT)
                            LocalizedGroupType.TEAM -> context.getString(R.string.team_NOTIFICATION_TURN_ON_PROMPT)
                            LocalizedGroupType.REGION -> context.getString(R.string.region_NOTIFICATION_TURN_ON_PROMPT)
                        }
                    } ?: context.getString(R.string.business_unit_NOTIFICATION_TURN_ON_PROMPT)
                }
            }
            // Turn-off counterpart of the branch above; the fallback for a null localized type is
            // again the business-unit text.
            GroupOptionType.TURN_OFF_NOTIFICATIONS -> {
                if (groupOptionModel.isBasicGroup) {
                    context.getString(R.string.GROUP_NOTIFICATION_TURN_OFF_PROMPT)
                } else {
                    if (!groupOptionModel.isOrganizationalGroup) return null
                    groupOptionModel.localizedGroupType?.let {
                        when (it) {
                            LocalizedGroupType.BUSINESS_UNIT -> context.getString(R.string.business_unit_NOTIFICATION_TURN_OFF_PROMPT)
                            LocalizedGroupType.DEPARTMENT -> context.getString(R.string.department_NOTIFICATION_TURN_OFF_PROMPT)
                            LocalizedGroupType.LOCAL_DEPARTMENT -> context.getString(R.string.local_department_NOTIFICATION_TURN_OFF_PROMPT)
                            LocalizedGroupType.DIVISION -> context.getString(R.string.division_NOTIFICATION_TURN_OFF_PROMPT)
                            LocalizedGroupType.LOCATION -> context.getString(R.string.location_NOTIFICATION_TURN_OFF_PROMPT)
                            LocalizedGroupType.STORE -> context.getString(R.string.store_NOTIFICATION_TURN_OFF_PROMPT)
                            LocalizedGroupType.TEAM -> context.getString(R.string.team_NOTIFICATION_TURN_OFF_PROMPT)
                            LocalizedGroupType.REGION -> context.getString(R.string.region_NOTIFICATION_TURN_OFF_PROMPT)
                        }
                    } ?: context.getString(R.string.business_unit_NOTIFICATION_TURN_OFF_PROMPT)
                }
            }
            else -> null
        }
    }
}
