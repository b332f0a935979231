/*
 * Relays activity-level events and per-destination configuration between an activity and its
 * fragments through shared LiveData. Activity callbacks such as back press, key up, FAB clicks and
 * results are wrapped in OneShot and copied into a single ActivityEvents value, which observers
 * receive whole. Destination configurations accumulate in a map keyed by destination id, and a
 * separate set records which destinations handle back presses themselves.
 */
package com.vallelix.viewmodel

import android.content.Intent
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.vallelix.ui.activities.ActivityConfiguration
import com.vallelix.ui.view.FabAction
import com.vallelix.viewmodel.rx.OneShot
import java.util.HashSet
import javax.inject.Inject

class FragmentBridgeViewModel @Inject constructor() : ViewModel() {
    /**
     * Starts with empty OneShots so the copy calls below have a value to copy from rather than
     * hitting the null branch.
     */
    private val activityEvents = MutableLiveData<ActivityEvents>().apply { value = ActivityEvents(OneShot.empty(), OneShot.empty(), OneShot.empty(), OneShot.empty(), OneShot.empty()) }
    private val navigationConfiguration = MutableLiveData<Map<Int, ActivityConfiguration>>()
    private val fragmentOverrideBackPress = HashSet<Int>()

    fun observeNavigationConfiguration(owner: LifecycleOwner, observer: Observer<Map<Int, ActivityConfiguration>>) {
        navigationConfiguration.observe(owner, observer)
    }

    fun observeActivityCalls(owner: LifecycleOwner, observer: Observer<ActivityEvents>) {
        // Calls resetId on the current events and reassigns them before observing, so the new
        // observer's first delivery carries the reset value.
        activityEvents.value?.let {
            it.resetId()
            activityEvents.value = it
        }
        activityEvents.observe(owner, observer)
    }

    fun updateActivityConfiguration(destinationId: Int, activityConfiguration: ActivityConfiguration) {
        // Builds a new map instead of mutating the current one, so LiveData emits a distinct
        // object; a repeated destination id overwrites its earlier configuration.
        val configurationMap = mutableMapOf<Int, ActivityConfiguration>()

        navigationConfiguration.value?.let {
            configurationMap.putAll(it)
        }
        configurationMap[destinationId] = activityConfiguration
        navigationConfiguration.value = configurationMap
    }

    fun overrideBackPress(destinationId: Int, override: Boolean = false) {
        if (override) {
            fragmentOverrideBackPress.add(destinationId)
        } else {
            fragmentOverrideBackPress.remove(destinationId)
        }
    }

    fun isDestinationOverridingBackPress(destinationId: Int): Boolean {
        return fragmentOverrideBackPress.contains(destinationId)
    }

    fun onBackPressed(destinationId: Int) {
        activityEvents.value = activityEvents.value?.copy(onBackPressed = OneShot(destinationId))
    }

    fun onReshown(destinationId: Int) {
        activityEvents.value = activityEvents.value?.copy(reshown = OneShot(destinationId))
    }

    fun onFabClicked(fabAction: FabAction) {
        activityEvents.value = activityEvents.value?.copy(fabAction = OneShot(fabAction))
    }

    fun onKeyUp(keyCode: Int) {
        activityEvents.value = activityEvents.value?.copy(keyUp = OneShot(keyCode))
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        activityEvents.value =
            activityEvents.value?.copy(onActivityResult = OneShot(Triple(requestCode, resultCode, data)))
    }
}
