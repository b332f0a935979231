package com.vallelix.controller.recipient

import android.content.Context
import com.vallelix.model.GroupType
import nl.vallelix.socrates.R
import javax.inject.Inject

/**
 * Names of group types in the recipient picker. A network names its organisational types with a localized
 * group type ("division", "store", ...); the texts are looked up by that name, else the name is shown as is.
 */
class RecipientsStringProvider @Inject constructor(private val context: Context) {

    val networkName: String
        get() = context.getString(R.string.RECIPIENTPICKER_TYPE_everyone)

    /** Plural, e.g. "Divisions". */
    fun getGroupTypeHeader(groupTypeId: String?, groupTypes: List<GroupType>): String {
        val name = localizedName(groupTypeId, groupTypes)
        return HEADERS[name]?.let(context::getString) ?: name
    }

    /** Singular, e.g. "Division"; a type without a singular text gets its header. */
    fun getGroupTypeName(groupTypeId: String?, groupTypes: List<GroupType>): String =
        NAMES[localizedName(groupTypeId, groupTypes)]?.let(context::getString) ?: getGroupTypeHeader(groupTypeId, groupTypes)

    /** The groups below a business unit, e.g. "Departments of Sales". */
    fun getGroupTypeChildGroupsTitle(groupTypeId: String?, businessUnitName: String?, groupTypes: List<GroupType>): String {
        val header = getGroupTypeHeader(groupTypeId, groupTypes)
        return businessUnitName?.let { context.getString(R.string.RECIPIENTPICKER_CHILD_GROUPS_TITLE, header, it) } ?: header
    }

    private fun localizedName(groupTypeId: String?, groupTypes: List<GroupType>) =
        groupTypes.firstOrNull { it.id == groupTypeId }?.name?.takeIf { it.isNotEmpty() } ?: groupTypeId.orEmpty()

    private companion object {
        val HEADERS = mapOf(
            "business_unit" to R.string.RECIPIENTPICKER_HEADER_business_unit,
            "department" to R.string.RECIPIENTPICKER_HEADER_department,
            "local_department" to R.string.RECIPIENTPICKER_HEADER_department,
            "division" to R.string.RECIPIENTPICKER_HEADER_division,
            "group" to R.string.RECIPIENTPICKER_HEADER_group,
            "location" to R.string.RECIPIENTPICKER_HEADER_location,
            "region" to R.string.RECIPIENTPICKER_HEADER_region,
            "store" to R.string.RECIPIENTPICKER_HEADER_store,
            "team" to R.string.RECIPIENTPICKER_HEADER_team,
        )
        val NAMES = mapOf(
            "business_unit" to R.string.RECIPIENTPICKER_TYPE_business_unit,
            "department" to R.string.RECIPIENTPICKER_TYPE_department,
            "local_department" to R.string.RECIPIENTPICKER_TYPE_department,
            "division" to R.string.RECIPIENTPICKER_TYPE_division,
            "location" to R.string.RECIPIENTPICKER_TYPE_location,
            "region" to R.string.RECIPIENTPICKER_TYPE_region,
            "store" to R.string.RECIPIENTPICKER_TYPE_store,
            "team" to R.string.RECIPIENTPICKER_TYPE_team,
        )
    }
}
