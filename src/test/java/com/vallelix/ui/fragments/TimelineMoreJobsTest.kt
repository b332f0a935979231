/*
 * Drives the timeline screen end to end: each test seeds data through TimelineBackend, opens
 * screens with AppFlow helpers and waits on conditions given to AppFlow.idleUntil before it
 * asserts. The main activity is created lazily on first use, so anything a test posts before it
 * touches main or a tile is already there when the timeline first loads. A tap on a tile leads to
 * a detail activity, which is picked up through AppFlow.nextStarted and AppFlow.show. The options
 * sheet, link spans, the download manager and the announcement card are driven directly through
 * views and Robolectric shadows.
 */
package com.vallelix.ui.fragments

import android.app.DownloadManager
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.testing.AppFlow
import com.vallelix.testing.PlatformFlow
import com.vallelix.testing.TestApp
import com.vallelix.testing.TimelineBackend
import com.vallelix.testing.AppTestRunner
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.activities.NewsDetailActivity
import com.vallelix.ui.activities.UpdateDetailActivity
import com.vallelix.ui.activities.users.UserListActivity
import com.vallelix.ui.fragments.options.message.MessageOption
import com.vallelix.ui.fragments.options.message.MessageOptionsFragment
import com.vallelix.usecase.OptionType
import nl.vallelix.socrates.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class TimelineMoreJobsTest {
    /**
     * Lazy, so tests that post or like first get those items in the timeline's first load; the
     * banner test touches it before setting its announcement.
     */
    private val main: MainActivity by lazy { AppFlow.openMain() }
    /**
     * The timeline fragment is registered under its navigation id turned into a string; the cast
     * throws if no fragment holds that tag.
     */
    private val fragment get() = main.supportFragmentManager.findFragmentByTag(R.id.timelineScreen.toString()) as TimelineFragment

    private fun tileView(eid: String): View = AppFlow.tileView(main, eid)

    /** The likes counter on a tile opens the likers list, which names who liked. */
    @Test
    fun likesCounterListsTheLikers() {
        val eid = TimelineBackend.postUpdate("Like this, Carla")
        // The like comes from a user other than the author, so the counter has someone to list.
        TimelineBackend.api("POST", "networks/n-acme/messages/$eid/like", user = "carla")
        tileView(eid).findViewById<View>(R.id.countersLikesTextView).performClick()
        val likers = AppFlow.show<UserListActivity>(AppFlow.nextStarted(main))
        AppFlow.idleUntil("carla among the likers: ${AppFlow.texts(likers)}") { AppFlow.texts(likers).any { "Carla Smit" in it } }
    }

    /** An update just posted is translated on its detail through the options sheet; Show original takes the translation away. */
    @Test
    fun translateAndShowOriginal() {
        val eid = TimelineBackend.postUpdate("Tot morgen bij de koffie", user = "bob")
        tileView(eid).performClick()
        val detail = AppFlow.show<UpdateDetailActivity>(AppFlow.nextStarted(main))
        AppFlow.waitForText(detail, "Tot morgen bij de koffie")
        pickOption(detail, OptionType.TRANSLATE)
        AppFlow.waitForText(detail, "Translated to English")
        pickOption(detail, OptionType.REMOVE_TRANSLATION)
        AppFlow.idleUntil("the original only") { "Translated to English" !in AppFlow.texts(detail) }
    }

    /** The up arrow leaves an update's detail that could not load, such as one deleted since. */
    @Test
    fun upLeavesADetailThatDidNotLoad() {
        // Built straight from the intent factory with a message id for which the detail cannot
        // load any content.
        val detail = AppFlow.show<UpdateDetailActivity>(UpdateDetailActivity.getIntent(main, "n-acme", "m-deleted-since", false))
        // Simulates the toolbar's up arrow as a menu item with the platform home id.
        shadowOf(detail).clickMenuItem(android.R.id.home)
        AppFlow.idleUntil("the detail left") { detail.isFinishing }
    }

    /** Opens the detail's options sheet and taps [type] in it. */
    private fun pickOption(detail: UpdateDetailActivity, type: OptionType) {
        shadowOf(detail).clickMenuItem(R.id.action_options)
        var list: RecyclerView? = null
        // The sheet may not be there at once, so each pass looks the fragment up again and keeps
        // the list it last found for the tap below.
        AppFlow.idleUntil("$type in the sheet") {
            list = (detail.supportFragmentManager.findFragmentByTag(MessageOptionsFragment.TAG) as MessageOptionsFragment?)?.view as RecyclerView?
            (list?.adapter as DelegatableAdapter?)?.items?.any { (it as MessageOption).optionType == type } == true
        }
        // indexOfFirst gives -1 if the option is gone; then no view holder is found and the !!
        // below throws.
        val position = (list!!.adapter as DelegatableAdapter).items.indexOfFirst { (it as MessageOption).optionType == type }
        // Measuring and laying out the list 3000 pixels tall binds its rows, because
        // findViewHolderForAdapterPosition only returns holders that are laid out.
        list!!.apply { measure(0, 0); layout(0, 0, 1000, 3000) }.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // Waiting for the tag to go keeps the next pickOption call from finding the sheet that is
        // closing.
        AppFlow.idleUntil("the sheet closed") { detail.supportFragmentManager.findFragmentByTag(MessageOptionsFragment.TAG) == null }
    }

    /** In a news item's body, a link to a file of the network downloads it with the user's token; another link opens the browser. */
    @Test
    fun newsBodyLinksDownloadNetworkFilesAndOpenOthers() {
        val file = TimelineBackend.message("f-policy")["file"].asJsonObject["fileUrl"].asString
        val eid = TimelineBackend.post("news", mapOf("title" to "Travel rules", "text" to "Read the policy.",
            "htmlBody" to """<p>Read <a href="$file">the policy</a> or <a href="https://travel.example/rules">the rules</a>.</p>"""))
        tileView(eid).performClick()
        val detail = AppFlow.show<NewsDetailActivity>(AppFlow.nextStarted(main))
        val body = AppFlow.find(detail, "Read the policy or the rules.")
        // Finds the clickable span whose covered text equals label exactly and clicks it on the
        // body view; first throws if no span matches.
        fun tapLink(label: String) = (body.text as Spanned).let { text ->
            text.getSpans(0, text.length, ClickableSpan::class.java).first { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) == label }.onClick(body)
        }
        tapLink("the policy")
        val downloads = shadowOf(AppFlow.app.getSystemService(DownloadManager::class.java))
        // The count must be exactly 1, so a second queued download would keep this wait from
        // ending.
        AppFlow.idleUntil("the file's download") { downloads.requestCount == 1 }
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(file, request.uri.toString())
        // Headers are name and value pairs; only the Bearer scheme is checked, not the token
        // itself.
        assertTrue(request.requestHeaders.any { it.first == "Authorization" && it.second.startsWith("Bearer ") })
        tapLink("the rules")
        // The other link starts no download; the next intent started from the detail carries the
        // link as its data.
        assertEquals("https://travel.example/rules", AppFlow.nextStarted(detail).dataString)
    }

    /** A platform announcement shows as a banner on the network timeline; dismissing hides it and keeps it dismissed. */
    @Test
    fun announcementBannerShowsAndDismisses() = PlatformFlow.keepingAnnouncement {
        val card = fragment.requireView().findViewById<View>(R.id.platformAnnouncementCardView)
        TestApp.backend.setPlatformAnnouncement("""{"id":"pa-banner","type":"outage","linkUrl":"https://status.example"}""")
        val outage = main.getString(R.string.PLATFORM_ANNOUNCEMENT_OUTAGE) // (the seeded maintenance one may show first)
        AppFlow.idleUntil("the outage banner") {
            // Visibility alone would pass on an earlier banner, so the text must also equal the
            // outage string.
            card.visibility == View.VISIBLE && card.findViewById<TextView>(R.id.announcementTextView).text.toString() == outage
        }
        card.findViewById<View>(R.id.dismissAnnouncementButton).performClick()
        AppFlow.idleUntil("the banner gone") { card.visibility != View.VISIBLE }
        // The dismissal must also be stored in the local database, not only hide the card.
        AppFlow.idleUntil("stored dismissed") { PlatformFlow.db.platformAnnouncement?.isDismissed == true }
    }
}
