/*
 * Lists the options that apply to a group. It reads the group's current cached value once, keeps
 * each GroupOptionType that reports itself available for that group, and attaches the group's type
 * and its localized name to each option.
 */
package com.vallelix.usecase

import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.model.domain.GroupOptionModel
import com.vallelix.model.domain.LocalizedGroupType
import com.vallelix.storage.repository.GroupRepository
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import javax.inject.Inject

class GetGroupOptionsUseCase @Inject constructor(
    private val groupRepository: GroupRepository,
    private val getGroupTypesUseCase: GetGroupTypesUseCase
) {

    /**
     * If the repository gives no value or an empty one, the Maybe completes without a list. If no
     * option is available, it emits an empty list. Options stay in enum declaration order.
     */
    fun execute(groupEid: String, networkEid: String): Maybe<List<GroupOptionModel>> {
        return groupRepository.observeGroup(groupEid)
            .firstElement()
            .filterSome()
            .flatMap { group ->
                Observable.fromIterable(GroupOptionType.values().toList())
                    .filter { option -> option.isAvailable(group) }
                    .map { option ->
                        val typeName = getGroupTypesUseCase.getGroupTypeName(networkEid, group.groupType.type)
                        // The localized type is parsed from the name looked up for this network
                        // and the group's type.
                        GroupOptionModel(
                            type = option,
                            groupType = group.groupType,
                            groupTypeLocalized = LocalizedGroupType.parse(typeName)
                        )
                    }
                    .toList()
                    .toMaybe()
            }
    }
}
