/*
 * Maps a raw group type string to a GenericGroup and exposes the result as a Maybe that completes
 * empty when no mapping exists.
 */
package com.vallelix.usecase

import com.gojuno.koptional.rxjava3.filterSome
import com.gojuno.koptional.toOptional
import com.vallelix.model.domain.GroupType
import com.vallelix.model.domain.LocalizedGroupType
import com.vallelix.model.domain.toGroupType
import com.vallelix.usecase.model.GenericGroup

import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single
import javax.inject.Inject

class GetLocalizedGroupUseCase @Inject constructor(private val getGroupTypesUseCase: GetGroupTypesUseCase) {

    fun execute(networkEid: String, groupType: String): Maybe<GenericGroup> {
        // The lookup runs lazily on subscription, and a null result is wrapped as an absent
        // optional so that filterSome turns it into an empty Maybe, since RxJava cannot emit null.
        return Single.fromCallable {
            val genericGroup = getLocalizedGroupType(groupType, networkEid)
            genericGroup.toOptional()
        }.filterSome()
    }

    private fun getLocalizedGroupType(groupType: String, networkEid: String): GenericGroup? {
        // Plain types map straight to Basic, while organizational types also need the name from
        // GetGroupTypesUseCase; both that case when parse returns null and UNKNOWN end in null.
        return when (val type = GroupType.values().toGroupType(groupType)) {
            GroupType.BASIC, GroupType.PUBLIC, GroupType.PRIVATE, GroupType.SECRET, GroupType.RESTRICTED,
                GroupType.NETWORK -> GenericGroup.Basic(type)
            GroupType.ORGANIZATION, GroupType.BUSINESS_UNIT, GroupType.DEPARTMENT, GroupType.LOCAL_DEPARTMENT -> {
                val groupName = getGroupTypesUseCase.getGroupTypeName(networkEid, type.type)

                LocalizedGroupType.parse(groupName)
                    ?.let { GenericGroup.Organizational(type, it) }
            }
            GroupType.UNKNOWN -> null
        }
    }
}
