/*
 * User search hit; only eid cannot be null.
 */
package com.vallelix.usecase.model

data class SearchUserModel(
    override val eid: String,
    val fullName: String?,
    val jobTitle: String?,
    val avatarUrl: String?,
) : SearchModelData()
