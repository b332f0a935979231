/*
 * Turns a SearchNavigation into a started screen. Each case except Feedback builds an intent for
 * the given activity, and the content screens also get the network eid. Feedback and show-all taps
 * are logged through the analytics wrapper. Feedback opens its URL outside the app instead of
 * starting an intent.
 */
package com.vallelix.ui.globalsearch

import android.app.Activity
import com.vallelix.ui.activities.ConversationActivity
import com.vallelix.ui.activities.EventDetailActivity
import com.vallelix.ui.activities.FullscreenImageActivity
import com.vallelix.ui.activities.GroupActivity
import com.vallelix.ui.activities.NewsDetailActivity
import com.vallelix.ui.activities.UpdateDetailActivity
import com.vallelix.ui.activities.VideoActivity
import com.vallelix.ui.activities.polls.PollDetailActivity
import com.vallelix.ui.activities.profile.user.UserActivity
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.usecase.kvi.Event
import com.vallelix.util.NavigationUtils
import javax.inject.Inject

/** Opens the screen a search row leads to. */
class SearchNavigationHandler @Inject constructor(private val analyticsWrapper: AnalyticsWrapper) {

    fun handleNavigation(navigation: SearchNavigation, networkEid: String, activity: Activity) {
        // The when is an exhaustive expression over the sealed class, so a new SearchNavigation
        // case does not compile until it gets a branch here.
        val intent = when (navigation) {
            is SearchNavigation.User -> UserActivity.getStartIntent(activity, networkEid, navigation.eid)
            is SearchNavigation.Update -> UpdateDetailActivity.getIntent(activity, networkEid, navigation.eid, false)
            is SearchNavigation.Conversation -> ConversationActivity.getStartIntent(activity, networkEid, navigation.eid)
            is SearchNavigation.News -> NewsDetailActivity.getIntent(activity, networkEid, navigation.eid, false)
            is SearchNavigation.Event -> EventDetailActivity.getIntent(activity, networkEid, navigation.eid, false)
            is SearchNavigation.Poll -> PollDetailActivity.getIntent(activity, networkEid, navigation.eid, false)
            is SearchNavigation.Group -> GroupActivity.getStartIntent(activity, networkEid, navigation.eid)
            is SearchNavigation.Image -> FullscreenImageActivity.getStartIntent(activity, navigation.url, navigation.alt)
            is SearchNavigation.Video -> VideoActivity.getStartIntent(activity, navigation.hlsUrl, navigation.videoUrl, navigation.alt)
            is SearchNavigation.Feedback -> {
                // Logged with no properties, before the URL is opened.
                analyticsWrapper.logEvent(Event.SimpleEvent("Open search feedback", emptyMap()))
                NavigationUtils.launchExternalUri(activity, navigation.url.toString())
                // Returns early: the URL is launched directly, so there is no intent to start
                // below.
                return
            }
            is SearchNavigation.AllResults -> {
                // Result type is sent as the domain type's name, and Query keywords as the raw
                // query text.
                analyticsWrapper.logEvent(
                    Event.SimpleEvent("Show all results", mapOf("Result type" to navigation.type.toOriginalName(), "Query keywords" to navigation.query))
                )
                // The drilldown gets the category and the query, but no network eid.
                GlobalSearchDetailActivity.getIntent(activity, navigation.type, navigation.query)
            }
        }
        // Every case except Feedback reaches this line.
        activity.startActivity(intent)
    }
}
