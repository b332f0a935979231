package com.vallelix.usecase

import com.vallelix.model.Group
import com.vallelix.storage.IDBHandler
import javax.inject.Inject

class GetMyGroupsUseCase @Inject constructor(private val dbHandler: IDBHandler) {
    /** The stored groups the user is a member of, of one group type (e.g. "business_unit"). */
    fun getGroups(type: String): List<Group> = dbHandler.getMyGroups(type).orEmpty()
}
