/*
 * Produces a shared stream of lockout models by joining the lockout state and the activity-control
 * toggle, then following the active network and user for each pair. Repeated values are dropped at
 * both the input and the output, and publish().refCount() lets all subscribers share one upstream
 * subscription.
 */
package com.vallelix.usecase

import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.storage.repository.UserRepository
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository
import com.vallelix.storage.repository.network.NetworkRepositoryRx
import com.vallelix.ui.activities.activitycontrol.LockoutRepository
import com.vallelix.ui.activities.activitycontrol.LockoutState
import com.vallelix.util.combineLatestWithPair
import io.reactivex.rxjava3.core.Observable
import javax.inject.Inject

class CheckIsUserLockedOutUseCase @Inject constructor(
    private val networkRepositoryRx: NetworkRepositoryRx,
    private val userRepository: UserRepository,
    private val featureToggleRepository: FeatureToggleRepository,
    private val lockoutRepository: LockoutRepository,
) {
    fun execute(): Observable<LockoutModel> {
        val lockoutStates = lockoutRepository.observeLockout().distinctUntilChanged()
        val activityControlEnabledStates = featureToggleRepository.observeCombinedToggles()
            .map { it.activityControl }
            .distinctUntilChanged()

        // switchMap drops the previous network/user subscription on each new lockout/toggle pair,
        // and the inner stream emits only after both the network and a present user have emitted.
        return combineLatestWithPair(lockoutStates, activityControlEnabledStates)
            .switchMap { (lockoutState, isActivityControlEnabled) ->
                combineLatestWithPair(
                    networkRepositoryRx.observeActiveNetwork(),
                    userRepository.observeActiveUser().filterSome()
                )
                    .map {
                        // The user counts as locked out only if activity control is on, the
                        // statement is not accepted and daily usage is over, so with the toggle
                        // off this is false even past the limit; push state is passed through as
                        // is.
                        LockoutModel(
                            isActivityControlEnabled && lockoutState.isLockedOut(),
                            lockoutState.pushState,
                            it.first.eid,
                            it.second.eid
                        )
                    }
            }
            .distinctUntilChanged()
            .publish().refCount()
    }

    private fun LockoutState.isLockedOut(): Boolean =
        !isStatementAccepted && dailyUsageOver
}
