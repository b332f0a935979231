/*
 * Merges server feature flags with locally stored ones into one FeatureToggleModel stream. Server
 * flags come in through saveNetworkToggles into a subject that keeps only the latest value and
 * starts empty, so areNetworkTogglesAvailable reports false until the first save.
 * observeCombinedToggles pairs that stream with the local repository's stream and rebuilds the
 * model for each pair.
 */
package com.vallelix.storage.repository.featuretoggle

import javax.inject.Inject
import javax.inject.Singleton
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.Features
import com.vallelix.util.combineLatestWithPair
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.BehaviorSubject

@Singleton
class FeatureToggleRepository @Inject constructor(
    private val localFeatureToggleRepository: LocalFeatureToggleRepository,
    @IoScheduler private val scheduler: Scheduler
) {

    private val networkTogglesStorage: BehaviorSubject<Features> = BehaviorSubject.create()

    fun observeCombinedToggles(): Observable<FeatureToggleModel> {
        return combineLatestWithPair(localFeatureToggleRepository.observe(), observeNetworkToggles()).map { (localToggles, networkToggles) ->
            combineToggles(networkToggles, localToggles)
        }
    }

    /**
     * Observers are moved to the IO scheduler, and a value equal to the one before it is not
     * passed on.
     */
    fun observeNetworkToggles(): Observable<Features> {
        return networkTogglesStorage.observeOn(scheduler).distinctUntilChanged()
    }

    /** Network reads on several threads save here; one save at a time keeps the subject's observers in order. */
    @Synchronized
    fun saveNetworkToggles(features: Features) {
        networkTogglesStorage.onNext(features)
    }

    fun areNetworkTogglesAvailable() = networkTogglesStorage.hasValue()

    /**
     * Two flags, postableOptionsEndpoint and searchFilter, come from the local model; the other
     * eleven come from the network Features, with anonymizedUser read from advancedUserDeletion.
     */
    private fun combineToggles(networkToggles: Features, localToggles: LocalFeatureToggleModel) = FeatureToggleModel(
        eventReminders = networkToggles.eventRemindersEnabled,
        isFeatureAnnouncementEnabled = networkToggles.featureAnnouncementsEnabled,
        scheduledNews = networkToggles.scheduledNewsEnabled,
        anonymizedUser = networkToggles.advancedUserDeletion,
        trackingUsers = networkToggles.trackingUsersEnabled,
        activityControl = networkToggles.activityControlEnabled,
        acknowledgeableNews = networkToggles.acknowledgeableNews,
        searchV2 = networkToggles.searchV2,
        searchFeedback = networkToggles.searchFeedback,
        postableOptionsEndpoint = localToggles.postableOptionsEndpoint,
        customMenu = networkToggles.customMenu,
        taskManagement = networkToggles.taskManagement,
        searchFilter = localToggles.searchFilter
    )
}
