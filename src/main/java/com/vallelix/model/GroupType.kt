package com.vallelix.model

/** A network's group type: id such as "business_unit" and its display name. */
data class GroupType(val id: String = "", val name: String = "")
