package com.vallelix.ui.activities.activitycontrol

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.vallelix.ui.activities.activitycontrol.LockoutState.PushState

/**
 * Keeps the push state in step with the activities: BACKGROUND while none is started, and back to
 * INACTIVE once the screen a push opened is shown, which re-runs the lockout check over that screen.
 */
class LockoutLifecycleCallbacks(private val lockoutRepository: LockoutRepository) : Application.ActivityLifecycleCallbacks {

    private var startedActivities = 0

    override fun onActivityStarted(activity: Activity) {
        if (startedActivities++ == 0 && lockoutRepository.pushState == PushState.BACKGROUND) {
            lockoutRepository.setPushState(PushState.INACTIVE)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        if (activity !is LockoutActivity && lockoutRepository.pushState == PushState.ACTIVE) {
            lockoutRepository.setPushState(PushState.INACTIVE)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (--startedActivities == 0 && lockoutRepository.pushState == PushState.INACTIVE) {
            lockoutRepository.setPushState(PushState.BACKGROUND)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit
}
