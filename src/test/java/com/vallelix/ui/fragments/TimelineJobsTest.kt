package com.vallelix.ui.fragments

import android.view.View
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.testing.AppFlow
import com.vallelix.testing.AppTestRunner
import com.vallelix.testing.TimelineBackend
import com.vallelix.ui.activities.EditHistoryActivity
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.activities.UpdateDetailActivity
import com.vallelix.ui.fragments.options.message.MessageOptionsFragment.ActionsListener.ActionData
import com.vallelix.ui.models.Message
import com.vallelix.ui.view.ComposeMessageActivity
import com.vallelix.ui.view.FabAction
import com.vallelix.ui.view.FabState
import com.vallelix.viewmodel.FragmentBridgeViewModel
import com.vallelix.usecase.OptionType
import com.vallelix.viewmodel.timeline.TimelineViewModel
import nl.vallelix.socrates.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class TimelineJobsTest {
    private var opened: MainActivity? = null

    /** The main screen, opened on first use: updates a test posts before that are loaded, not pushed. */
    private val main: MainActivity get() = opened ?: AppFlow.openMain().also { opened = it }

    private val fragment get() = main.supportFragmentManager.findFragmentByTag(R.id.timelineScreen.toString()) as TimelineFragment
    private val recycler: RecyclerView get() = fragment.requireView().findViewById(R.id.recyclerView)
    private fun tiles(): List<Message> = (recycler.adapter as DelegatableAdapter).items.map { it as Message }
    private fun shown(): List<String> = tiles().map { it.eid }
    private fun viewModel() = ViewModelProvider(main, main.viewModelsFactory)[TimelineViewModel::class.java]
    private fun visible(id: Int) = fragment.requireView().findViewById<View>(id).visibility == View.VISIBLE
    private fun option(eid: String, type: OptionType) = fragment.applyMessageAction(ActionData(eid, "update", type, null))

    private fun tileView(eid: String): View = AppFlow.tileView(main, eid)

    /** The network timeline shows the first page; scrolling to its end loads older updates, and past the oldest nothing more. */
    @Test
    fun networkTimelineLoadsAndScrollingLoadsMore() {
        repeat(21) { TimelineBackend.postUpdate("Filler $it") }
        AppFlow.idleUntil("a full first page") { shown().size >= 20 && "m-news-old" !in shown() }
        var flip = false
        AppFlow.idleUntil("the oldest seeded update after scrolling", 40_000) {
            flip = !flip // back and forth, so each page that lands is scrolled past again
            recycler.scrollToPosition(if (flip) recycler.adapter!!.itemCount - 1 else 0)
            "m-news-old" in shown()
        }
        assertTrue(shown().containsAll(listOf("m-poll", "m-event", "m-logo")))
        val all = shown()
        var loading = false
        var loaded = false
        viewModel().observeUiState(main) { if (it.isLoading) loading = true else if (loading) loaded = true }
        recycler.scrollToPosition(0)
        AppFlow.idleUntil("scrolled up") { true }
        recycler.scrollToPosition(all.size - 1)
        AppFlow.idleUntil("the empty page past the oldest loaded") { loaded }
        assertEquals(all, shown())
        assertEquals(all.size, all.toSet().size)
    }

    /** An update another user posts reaches the open timeline without a reload. */
    @Test
    fun updateFromAnotherUserArrivesLive() {
        AppFlow.idleUntil("the timeline") { shown().isNotEmpty() }
        AppFlow.awaitSubscribed("timeline:n-acme")
        val posted = TimelineBackend.postUpdate("Live from Bob", user = "bob")
        AppFlow.idleUntil("the new update on screen") { posted in shown() }
    }

    /** A failed load shows the error screen; retry loads the timeline. */
    @Test
    fun failedLoadShowsErrorAndRetryRecovers() {
        viewModel().loadData("n-unknown", null, null)
        AppFlow.idleUntil("the error screen") { visible(R.id.errorLayout) && shown().isEmpty() }
        fragment.requireView().findViewById<View>(R.id.retryButton).performClick()
        AppFlow.idleUntil("the timeline after retry") { shown().isNotEmpty() && !visible(R.id.errorLayout) }
    }

    /** The compose actions the main screen's button offers for the timeline, as the timeline configures it. */
    private fun fabActions(): List<FabAction> {
        var state: FabState? = null
        bridge().observeNavigationConfiguration(main) { state = it[R.id.timelineScreen]?.fabState }
        AppFlow.idleUntil("the compose button configured") { state != null && state != FabState.NONE }
        return when (val s = state) {
            is FabState.MULTIPLE -> s.actions
            is FabState.SINGLE -> listOf(s.action)
            else -> emptyList()
        }
    }

    private fun bridge() = ViewModelProvider(main, main.viewModelsFactory)[FragmentBridgeViewModel::class.java]

    /** The compose button offers what ann may post; Update opens the composer and the sent update lands on the timeline. */
    @Test
    fun composeButtonOffersPostableTypesAndSendsAnUpdate() {
        assertTrue(fabActions().containsAll(listOf(FabAction.UPDATE, FabAction.POLL, FabAction.NEWS)))
        bridge().onFabClicked(FabAction.UPDATE) // as the button's menu does
        val composer = AppFlow.show<ComposeMessageActivity>(AppFlow.nextStarted(main))
        composer.findViewById<EditText>(R.id.contentEditText).setText("Sent from the composer")
        composer.findViewById<View>(R.id.sendImageButton).performClick()
        AppFlow.idleUntil("the composer closed") { composer.isFinishing }
        val sent = TimelineBackend.api("GET", "networks/n-acme/timeline")!!.asJsonObject["_embedded"].asJsonObject["messages"].asJsonArray
            .map { it.asJsonObject }.first { it["body"].asString == "Sent from the composer" }["EID"].asString
        AppFlow.idleUntil("the sent update on the timeline") { sent in shown() }
    }

    /** Liking a tile and taking the like back changes what the backend counts. */
    @Test
    fun likeAndUnlikeATile() {
        val eid = TimelineBackend.postUpdate("Like me", user = "bob")
        AppFlow.idleUntil("bob's update") { eid in shown() }
        tileView(eid).findViewById<View>(R.id.likeImageButton).performClick()
        AppFlow.idleUntil("the like stored") { TimelineBackend.message(eid)["numLikes"].asInt == 1 }
        AppFlow.idleUntil("the tile shown liked") { tileView(eid).findViewById<View>(R.id.likeImageButton).isSelected }
        tileView(eid).findViewById<View>(R.id.likeImageButton).performClick()
        AppFlow.idleUntil("the like taken back") { TimelineBackend.message(eid)["numLikes"].asInt == 0 }
    }

    /** A like the backend refuses is rolled back and reported. */
    @Test
    fun refusedLikeIsRolledBack() {
        val eid = TimelineBackend.postUpdate("Nobody may like me", user = "bob")
        AppFlow.idleUntil("bob's update") { eid in shown() }
        viewModel().changeLike("n-club", tiles().first { it.eid == eid }) // not in that network: 404
        AppFlow.idleUntil("the error shown") { main.getString(R.string.GENERAL_ERROR_DESCRIPTION) in AppFlow.texts(main) }
        AppFlow.idleUntil("the like rolled back") {
            !main.dbHandler.getMessage(eid)!!.endUserMetadata.hasLiked() && !tileView(eid).findViewById<View>(R.id.likeImageButton).isSelected
        }
        assertEquals(0, TimelineBackend.message(eid)["numLikes"].asInt)
    }

    /** Editing an own update through its option changes it on the backend; its history shows both versions. */
    @Test
    fun editUpdateAndSeeItsHistory() {
        val eid = TimelineBackend.postUpdate("Frist version")
        AppFlow.idleUntil("the own update") { eid in shown() }
        option(eid, OptionType.EDIT)
        val editor = AppFlow.show<ComposeMessageActivity>(AppFlow.nextStarted(main))
        val text = editor.findViewById<EditText>(R.id.contentEditText)
        AppFlow.idleUntil("the draft loaded") { text.text.toString() == "Frist version" }
        text.setText("First version")
        editor.findViewById<View>(R.id.sendImageButton).performClick()
        AppFlow.idleUntil("the edit stored") { TimelineBackend.message(eid)["body"].asString == "First version" }

        option(eid, OptionType.EDIT_HISTORY)
        val history = AppFlow.show<EditHistoryActivity>(AppFlow.nextStarted(main))
        AppFlow.idleUntil("both versions listed") { AppFlow.texts(history).containsAll(listOf("First version", "Frist version")) }
    }

    /** Pinning puts the update first and marks it pinned on the backend; unpinning takes that back. */
    @Test
    fun pinAndUnpinUpdate() {
        val eid = TimelineBackend.postUpdate("Pin me")
        AppFlow.idleUntil("the own update") { eid in shown() }
        option(eid, OptionType.PIN)
        AppFlow.idleUntil("pinned on the backend") { TimelineBackend.message(eid).has("pinned") }
        AppFlow.idleUntil("the pinned update first") { shown().first() == eid }
        option(eid, OptionType.UNPIN)
        AppFlow.idleUntil("unpinned on the backend") { !TimelineBackend.message(eid).has("pinned") }
    }

    /** Turning notifications on and off for another's update changes ann's subscription on the backend. */
    @Test
    fun subscribeAndUnsubscribe() {
        val eid = TimelineBackend.postUpdate("Follow me", user = "bob")
        fun subscribed() = TimelineBackend.message(eid)["endUserMetadata"].asJsonObject["subscribed"].asBoolean
        AppFlow.idleUntil("bob's update") { eid in shown() }
        option(eid, OptionType.NOTIFICATIONS_ON)
        AppFlow.idleUntil("subscribed") { subscribed() }
        option(eid, OptionType.NOTIFICATIONS_OFF)
        AppFlow.idleUntil("unsubscribed") { !subscribed() }
    }

    /** Locking an own update closes it for comments on the backend; unlocking opens it again. */
    @Test
    fun lockAndUnlock() {
        val eid = TimelineBackend.postUpdate("Lock me")
        fun locked() = TimelineBackend.message(eid)["locked"]?.asBoolean == true
        AppFlow.idleUntil("the own update") { eid in shown() }
        option(eid, OptionType.LOCK)
        AppFlow.idleUntil("locked") { locked() }
        option(eid, OptionType.UNLOCK)
        AppFlow.idleUntil("unlocked") { !locked() }
    }

    /** Tapping a tile opens its detail with the body and comments; a comment written there is posted and listed. */
    @Test
    fun updateDetailShowsCommentsAndTakesANewOne() {
        val eid = TimelineBackend.postUpdate("Tell me what you think", user = "bob")
        TimelineBackend.api("POST", "networks/n-acme/messages", mapOf("type" to "comment", "text" to "First!",
            "recipient" to mapOf("EID" to eid, "type" to "message")), "carla")
        AppFlow.idleUntil("bob's update") { eid in shown() }
        tileView(eid).performClick()
        val detail = AppFlow.show<UpdateDetailActivity>(AppFlow.nextStarted(main))
        AppFlow.idleUntil("the update and its comment") { listOf("Tell me what you think", "First!").all { text -> AppFlow.texts(detail).any { text in it } } }

        detail.findViewById<EditText>(R.id.commentContentEditText).setText("Looks good")
        detail.findViewById<View>(R.id.commentSendImageButton).performClick()
        fun comments() = TimelineBackend.api("GET", "networks/n-acme/messages?parent=$eid")!!.asJsonObject["_embedded"].asJsonObject["messages"]
            .asJsonArray.map { it.asJsonObject["body"].asString }
        AppFlow.idleUntil("the comment posted") { comments() == listOf("First!", "Looks good") }
        val input = detail.findViewById<EditText>(R.id.commentContentEditText)
        AppFlow.idleUntil("the comment listed") { input.text.isEmpty() && AppFlow.texts(detail).any { "Looks good" in it } }
    }
}
