package com.vallelix.usecase.kvi

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Tracks through Firebase Analytics. Mixpanel, the tracker a network's tracking entry names, is not served
 * here, so nothing reaches Mixpanel: its entry only decides whether events are logged (the network toggle and
 * the user's consent) and adds its id and properties to them, and the events go to Firebase Analytics.
 */
@Singleton
class AnalyticsWrapper @Inject constructor(private val context: Context) {

    private val analytics by lazy { FirebaseAnalytics.getInstance(context) }
    private var tracking: TrackingModel.MixPanel? = null

    fun init(model: TrackingModel) {
        when (model) {
            is TrackingModel.Firebase -> analytics.apply {
                setAnalyticsCollectionEnabled(model.enabled)
                setUserId(model.userEid)
                setUserProperty("network_eid", model.networkEid)
                setUserProperty("network_name", model.networkName.take(MAX_VALUE))
            }
            is TrackingModel.MixPanel -> tracking = model.takeIf { it.shouldTrack }
        }
    }

    /** Logged only while the tracking entry allows it. */
    fun logEvent(event: Event) {
        val tracking = tracking ?: return
        when (event) {
            is Event.SimpleEvent -> {
                val params = Bundle()
                (tracking.properties.mapValues { it.value.toString() } + event.properties + ("distinct_id" to tracking.distinctId))
                    .forEach { (key, value) -> params.putString(key.toFirebaseName(), value?.take(MAX_VALUE)) }
                analytics.logEvent(event.name.toFirebaseName(), params)
            }
        }
    }

    /** Forgets the user: on log out. */
    fun clearAll() {
        tracking = null
        analytics.setUserId(null)
        analytics.resetAnalyticsData()
    }

    private companion object {
        const val MAX_NAME = 40
        const val MAX_VALUE = 100

        /** Firebase takes letters, digits and underscores, starting with a letter: "Execute search" -> "execute_search". */
        fun String.toFirebaseName() =
            lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_').let { if (it.firstOrNull()?.isLetter() == true) it else "e_$it" }.take(MAX_NAME)
    }
}
