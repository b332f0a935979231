package com.vallelix.usecase

import com.vallelix.storage.IDBHandler
import javax.inject.Inject

class GetGroupTypesUseCase @Inject constructor(private val dbHandler: IDBHandler) {
    /**
     * The network's name for a group type id (a localized group type such as "division"); a type the network
     * doesn't rename (none stored) keeps its own id, e.g. "business_unit".
     */
    fun getGroupTypeName(networkEid: String, groupType: String?): String? =
        dbHandler.getGroupTypes(networkEid)?.firstOrNull { it.id == groupType }?.name ?: groupType
}
