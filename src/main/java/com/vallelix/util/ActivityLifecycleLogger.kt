/*
 * Reports to Crashlytics when an activity is destroyed while not finishing, and ignores every
 * other lifecycle event. A destroy outside a configuration change is recorded for any activity as
 * possibly caused by low memory; a destroy during a configuration change is recorded only for
 * MainActivity.
 */
package com.vallelix.util

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.vallelix.ui.activities.MainActivity

class ActivityLifecycleLogger : Application.ActivityLifecycleCallbacks {
    override fun onActivityPaused(activity: Activity?) {
        // noop
    }

    override fun onActivityStarted(activity: Activity?) {
        // noop
    }

    override fun onActivityDestroyed(activity: Activity?) {
        // isFinishing false means the activity wasn't closed by finish() or back navigation, so
        // the system tore it down.
        if (activity != null && !activity.isFinishing) {
            if (!activity.isChangingConfigurations) {
                // localClassName is the class name with the app package prefix removed.
                val msg = "${activity.localClassName} destroyed possibly due to low memory! (isFinishing==false isChangingConfigurations==false)"
                if (activity.javaClass == MainActivity::class.java) {
                    FirebaseCrashlytics.getInstance().recordException(
                        ActivityDestroyedBySystemException(
                            msg
                        )
                    )
                } else {
                    FirebaseCrashlytics.getInstance().recordException(
                        ActivityDestroyedBySystemException(
                            msg
                        )
                    )
                }
            } else if (activity.javaClass == MainActivity::class.java) {
                // Other activities recreated by a configuration change are not reported.
                FirebaseCrashlytics.getInstance().recordException(
                    ActivityDestroyedBySystemException(
                        "MainActivity destroyed due to a configuration change!"
                    )
                )
            }
        }
    }

    override fun onActivityStopped(activity: Activity?) {
        // noop
    }

    override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
        // noop
    }

    override fun onActivityResumed(activity: Activity?) {
        // noop
    }

    override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {
        // noop
    }
}
