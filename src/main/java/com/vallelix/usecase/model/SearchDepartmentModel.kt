/*
 * Holds a department search result: identifier, name, member count and image.
 */
package com.vallelix.usecase.model

data class SearchDepartmentModel(
    override val eid: String,
    val name: String,
    val numberOfMembers: Int,
    val imageUrl: String
) : SearchModelData()
