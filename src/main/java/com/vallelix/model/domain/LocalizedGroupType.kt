/*
 * Maps localized group type strings to enum constants, and gives back null for any string that has
 * no match.
 */
package com.vallelix.model.domain

/**
 * Mapping of "localized_group_type" values
 */
enum class LocalizedGroupType(val type: String) {
    BUSINESS_UNIT("business_unit"),
    DEPARTMENT("department"),
    LOCAL_DEPARTMENT("local_department"),
    DIVISION("division"),
    LOCATION("location"),
    STORE("store"),
    TEAM("team"),
    REGION("region"),
    ;

    companion object {
        /**
         * Compares each constant's type string exactly, so null or an unmatched value such as
         * "Team" returns null.
         */
        fun parse(localizedGroupType: String?): LocalizedGroupType? {
            return values().find { localizedGroupType == it.type }
        }
    }
}
