/*
 * Tests for the news list, filter, detail and composer screens against TimelineBackend. Each test
 * posts news on the backend first, then opens the screen through AppFlow and polls with idleUntil
 * until the screen reflects it. The list is read through its DelegatableAdapter's NewsModel items.
 * Filter choices reach the fragment through direct onActivityResult calls. Screens that another
 * screen starts are taken from AppFlow.nextStarted and shown, and their results are passed back by
 * hand with receiveResult.
 */
package com.vallelix.ui.activities.news

import android.app.Activity
import com.vallelix.testing.TimelineBackend
import android.content.Intent
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.chip.Chip
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.model.domain.NewsModel
import com.vallelix.testing.AppFlow
import com.vallelix.testing.AppTestRunner
import com.vallelix.ui.activities.NewsDetailActivity
import com.vallelix.ui.activities.SelectRecipientActivity
import com.vallelix.ui.activities.compose.ComposeNewsActivity
import com.vallelix.ui.activities.news.filter.NewsFilterActivity
import com.vallelix.ui.activities.news.list.NewsListFilterState
import com.vallelix.ui.activities.news.list.NewsListFragment
import com.vallelix.ui.activities.users.UserListActivity
import nl.vallelix.socrates.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class NewsJobsTest {

    /**
     * The fragment's tag is the newsScreen id as a string, so it can only be found after the
     * bottom navigation has switched to that tab.
     */
    private fun newsTab(): NewsListFragment {
        val main = AppFlow.openMain()
        main.findViewById<BottomNavigationView>(R.id.mainBottomNavigation).selectedItemId = R.id.newsScreen
        return main.supportFragmentManager.findFragmentByTag(R.id.newsScreen.toString()) as NewsListFragment
    }

    /**
     * Only NewsModel rows are kept, so any other row types in the adapter do not affect counts.
     * Null titles stay in the list.
     */
    private fun titles(fragment: NewsListFragment): List<String?> {
        val adapter = fragment.requireView().findViewById<RecyclerView>(R.id.newsRecyclerView).adapter as DelegatableAdapter
        return adapter.items.filterIsInstance<NewsModel>().map { it.title }
    }

    /**
     * A null publishAt posts the item as published now; a future publishAt makes it scheduled. The
     * return value of TimelineBackend.post is used as the item's EID.
     */
    private fun postNews(title: String, acknowledgeable: Boolean = false, publishAt: String? = null) =
        TimelineBackend.post("news", mapOf("title" to title, "text" to "Body of $title", "acknowledgeable" to acknowledgeable, "publishAt" to publishAt))

    /** The list shows published news; the filter screen's choice switches it to scheduled news. */
    @Test
    fun newsListShowsPublishedNewsAndTheFilterSwitchesToScheduled() {
        postNews("Scheduled for the spring", publishAt = "2098-04-01T10:00:00Z")
        postNews("Published this morning")
        val news = newsTab()
        AppFlow.idleUntil("published news") { "Published this morning" in titles(news) }
        // Scheduled items must be excluded from the published list, not merely listed after the
        // published ones.
        assertFalse("Scheduled for the spring" in titles(news))

        // The filter opens with PUBLISHED preselected. Picking Scheduled and pressing Done must
        // finish it with RESULT_OK and a result intent.
        val filter = AppFlow.show<NewsFilterActivity>(NewsFilterActivity.newIntent(AppFlow.app).putExtra("news_filter", NewsListFilterState.PUBLISHED))
        filter.findViewById<android.widget.RadioButton>(R.id.scheduledRadioButton).performClick()
        shadowOf(filter).clickMenuItem(R.id.actionDone)
        assertEquals(Activity.RESULT_OK, shadowOf(filter).resultCode)

        // The filter was started by the test, not by the fragment, so its result intent is handed
        // to the fragment directly.
        news.onActivityResult(962, Activity.RESULT_OK, shadowOf(filter).resultIntent)
        AppFlow.idleUntil("scheduled news") { "Scheduled for the spring" in titles(news) }
        assertFalse("Published this morning" in titles(news))
    }

    /** A news item published in the future is listed as scheduled only; more than a page loads the next page on scrolling. */
    @Test
    fun futureNewsIsScheduledAndScrollingLoadsTheNextPage() {
        postNews("Announced for next week", publishAt = "2099-01-01T10:00:00Z")
        // Items 0 to 10 make eleven items. If the newest come first, the first page of 10 holds
        // items 10 down to 1, so item 0 can only arrive with the second page.
        repeat(11) { postNews("Paging item $it") }
        val news = newsTab()
        AppFlow.idleUntil("the first page") { "Paging item 10" in titles(news) }
        assertEquals(10, titles(news).size)
        assertFalse("Announced for next week" in titles(news))

        // Binding row 9, the last of the first page, is what triggers loading the next page.
        news.onPositionBound(9)
        AppFlow.idleUntil("the second page") { "Paging item 0" in titles(news) }
        // The second page must not repeat items already listed from the first.
        assertEquals(titles(news).distinct(), titles(news))

        // A hand-built result intent switches the filter to scheduled without opening the filter
        // screen.
        news.onActivityResult(962, Activity.RESULT_OK, Intent().putExtra("news_filter", NewsListFilterState.SCHEDULED))
        AppFlow.idleUntil("scheduled news") { "Announced for next week" in titles(news) }
    }

    /** Acknowledging an opened news item is what the backend then reports; the counter opens its acknowledgers. */
    @Test
    fun newsDetailAcknowledgesAndListsAcknowledgers() {
        val eid = postNews("Please confirm the new policy", acknowledgeable = true)
        AppFlow.openMain()
        val detail = AppFlow.show<NewsDetailActivity>(NewsDetailActivity.getIntent(AppFlow.app, "n-acme", eid, false))
        val actions = detail.findViewById<android.view.ViewGroup>(R.id.detailActionsLayout)
        // The chips are polled because the actions only appear after the detail has loaded.
        AppFlow.idleUntil("the acknowledge action") {
            (0 until actions.childCount).any { (actions.getChildAt(it) as Chip).text == detail.getString(R.string.NEWS_ACKNOWLEDGE) }
        }
        (0 until actions.childCount).map { actions.getChildAt(it) as Chip }.first { it.text == detail.getString(R.string.NEWS_ACKNOWLEDGE) }.performClick()
        // The backend's endUserMetadata.acknowledged confirms that the tap reached the server, not
        // just the UI.
        AppFlow.idleUntil("the acknowledgement stored") { TimelineBackend.message(eid)["endUserMetadata"].asJsonObject["acknowledged"].asBoolean }
        AppFlow.idleUntil("the acknowledged badge") {
            (0 until actions.childCount).any { (actions.getChildAt(it) as Chip).text == detail.getString(R.string.NEWS_ITEM_BADGE_ACKNOWLEDGED) }
        }
        assertEquals(1, TimelineBackend.message(eid)["numAcknowledged"].asInt)

        // Tapping the counters starts a UserListActivity that lists who acknowledged the item.
        detail.findViewById<android.view.View>(R.id.detailCountersTextView).performClick()
        val users = AppFlow.show<UserListActivity>(AppFlow.nextStarted(detail))
        AppFlow.idleUntil("ann among the acknowledgers: ${AppFlow.texts(users)}") { AppFlow.texts(users).any { it.contains("Ann de Vries") } }
    }

    /** A news item composed for a group picked on the recipient screen reaches the backend with its title and switches (ann may post news to every group). */
    @Test
    fun composedNewsIsPostedWithTitleAndSwitches() {
        AppFlow.openMain()
        // With a null recipient the composer needs one picked, which starts the two-level
        // recipient flow below.
        val compose = AppFlow.show<ComposeNewsActivity>(ComposeNewsActivity.newNewsIntent(AppFlow.app, "n-acme", null))
        compose.findViewById<android.view.View>(R.id.recipientSelectionTextView).performClick()
        val pick = AppFlow.nextStarted(compose)
        // Results are relayed innermost first: the group picker's result goes to the first picker,
        // and that picker's result goes to the composer.
        val select = AppFlow.show<SelectRecipientActivity>(pick)
        AppFlow.tap(select, "Groups")
        val pickGroup = AppFlow.nextStarted(select)
        val groups = AppFlow.show<SelectRecipientActivity>(pickGroup)
        AppFlow.tap(groups, "Design team")
        AppFlow.idleUntil("a picked group") { groups.isFinishing }
        shadowOf(select).receiveResult(pickGroup, Activity.RESULT_OK, shadowOf(groups).resultIntent)
        shadowOf(compose).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).resultIntent)
        AppFlow.waitForText(compose, "Design team")
        compose.findViewById<EditText>(R.id.titleEditText).setText("Canteen closed on Friday")
        compose.findViewById<EditText>(R.id.bodyEditText).setText("Bring your own lunch.")
        compose.findViewById<SwitchCompat>(R.id.commentsSwitch).isChecked = false
        // The acknowledge switch is only flipped once it is shown, and Send is only pressed once
        // it is enabled.
        AppFlow.idleUntil("the acknowledge switch") { compose.findViewById<SwitchCompat>(R.id.acknowledgeableSwitch).isShown }
        compose.findViewById<SwitchCompat>(R.id.acknowledgeableSwitch).isChecked = true
        AppFlow.idleUntil("the send button") { compose.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.findItem(R.id.send)?.isEnabled == true }
        shadowOf(compose).clickMenuItem(R.id.send)
        AppFlow.idleUntil("the news item sent") { compose.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(compose).resultCode)

        // The sent item is found by its body among at most 50 news messages, since its EID is not
        // known.
        val sent = TimelineBackend.api("GET", "networks/n-acme/messages?type=news&limit=50")!!.asJsonObject["_embedded"].asJsonObject["messages"].asJsonArray
            .map { it.asJsonObject }.first { it["body"].asString == "Bring your own lunch." }
        assertEquals("Canteen closed on Friday", sent["title"].asString)
        // g-design is expected to be the EID of the "Design team" group picked above.
        assertEquals("g-design", sent["_embedded"].asJsonObject["recipient"].asJsonObject["EID"].asString)
        assertTrue(sent["acknowledgeable"].asBoolean)
        assertFalse(sent["commentable"].asBoolean)
    }

    /** Picking the network on the recipient screen hands it back to the composer. */
    @Test
    fun selectRecipientReturnsThePickedNetwork() {
        AppFlow.openMain()
        // The extras mirror what the composer passes. Choosing Everyone must return the network's
        // own EID as RECIPIENT_EID.
        val select = AppFlow.show<SelectRecipientActivity>(Intent(AppFlow.app, SelectRecipientActivity::class.java)
            .putExtra("NETWORK_EID", "n-acme").putExtra("MESSAGE_TYPE", "news"))
        AppFlow.tap(select, "Everyone")
        AppFlow.idleUntil("a picked recipient") { select.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(select).resultCode)
        assertEquals("n-acme", shadowOf(select).resultIntent.getStringExtra("RECIPIENT_EID"))
    }
}
