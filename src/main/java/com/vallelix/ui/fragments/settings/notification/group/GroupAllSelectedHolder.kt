package com.vallelix.ui.fragments.settings.notification.group

import com.vallelix.dagger.IoScheduler
import com.vallelix.model.domain.GroupsCollectionType
import com.vallelix.model.domain.GroupsCollectionType.MY_BASIC_GROUPS_SEARCH
import com.vallelix.model.domain.GroupsCollectionType.MY_BASIC_GROUPS_STRUCTURED
import com.vallelix.model.domain.GroupsCollectionType.MY_BUSINESS_UNITS_SEARCH
import com.vallelix.model.domain.GroupsCollectionType.MY_BUSINESS_UNITS_STRUCTURED
import com.vallelix.model.domain.GroupsCollectionType.MY_DEPARTMENTS_SEARCH
import com.vallelix.model.domain.GroupsCollectionType.MY_DEPARTMENTS_STRUCTURED

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.BehaviorSubject
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Keeps one "all selected" entry per collection type and republishes the whole map after each
 * change.
 */
@Singleton
class GroupAllSelectedHolder @Inject constructor(
    @IoScheduler private val ioScheduler: Scheduler
) {
    private val allSelectedSubject: BehaviorSubject<MutableMap<GroupsCollectionType, MetaWrapper>>
            = BehaviorSubject.createDefault(mutableMapOf())

    /**
     * Each emission converts every entry with toResult on the IO scheduler, so subscribers receive
     * results off the thread that called changeAllSelected.
     */
    val allSelectedObservable: Observable<Map<GroupsCollectionType, AllSelectedResult>> =
        allSelectedSubject.observeOn(ioScheduler).map { typeToMetaWrapperMap ->
            typeToMetaWrapperMap.mapValues { it.value.toResult() }
        }

    fun changeAllSelected(type: GroupsCollectionType, metaWrapperGetter: (MetaWrapper?) -> MetaWrapper?) {
        // Search collections share the selection state of their structured counterpart
        val typeKey = when (type) {
            MY_BASIC_GROUPS_SEARCH -> MY_BASIC_GROUPS_STRUCTURED
            MY_DEPARTMENTS_SEARCH -> MY_DEPARTMENTS_STRUCTURED
            MY_BUSINESS_UNITS_SEARCH -> MY_BUSINESS_UNITS_STRUCTURED
            else -> type
        }
        // The subject starts with an empty map, so value is never null here. Each change goes into a
        // copy, so a map already emitted is never changed while a subscriber converts it.
        val map = allSelectedSubject.value!!.toMutableMap()
        // A getter returning null leaves the stored entry untouched and emits nothing.
        metaWrapperGetter(map[typeKey])?.let { newMeta ->
            map[typeKey] = newMeta
            allSelectedSubject.onNext(map)
        }
    }
}
