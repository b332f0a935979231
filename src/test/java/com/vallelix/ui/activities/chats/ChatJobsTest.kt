/*
 * Robolectric tests of chats: chat settings with title, renaming and added participants, the user
 * picker, posting from the compose box, and starting a one-on-one chat from a profile. Every test
 * opens the main screen first, then shows the screen under test from its start intent and checks
 * both the UI and the backend state read through TimelineBackend.api. The send helper waits for
 * the compose fragment and for its view model's first state that has a recipient before typing, so
 * the text goes into a loaded compose box. Activity results are injected with receiveResult, the
 * rename is undone in a finally block, and the record change for the untitled chat is scoped by
 * withRecord.
 */
package com.vallelix.ui.activities.chats

import android.app.Activity
import com.vallelix.testing.PlatformFlow
import com.vallelix.testing.TimelineBackend
import android.content.Intent
import android.view.MenuItem
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.testing.AppFlow
import com.vallelix.testing.AppTestRunner
import com.vallelix.ui.activities.ChatSettingsActivity
import com.vallelix.ui.activities.SelectUsersActivity
import com.vallelix.ui.fragments.ComposeCommentFragment
import androidx.lifecycle.ViewModelProvider
import com.vallelix.ui.activities.ConversationActivity
import com.vallelix.ui.activities.InboxActivity
import com.vallelix.ui.activities.more.navigation.MoreMenuNavigationActivity
import com.vallelix.ui.activities.more.navigation.Navigation
import com.vallelix.ui.activities.profile.user.UserActivity
import com.vallelix.ui.fragments.TimelineFragment
import com.vallelix.ui.view.FabAction
import com.vallelix.viewmodel.compose.ComposeMessageViewModel
import com.vallelix.ui.models.UserUiModel
import nl.vallelix.socrates.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import nl.vallelix.vallelix.R as AppR

@RunWith(AppTestRunner::class)
class ChatJobsTest {

    /**
     * Fetches a chat's full JSON on n-acme; the !! fails the test on a missing response.
     */
    private fun chat(eid: String) = TimelineBackend.api("GET", "networks/n-acme/conversations/$eid")!!.asJsonObject

    /**
     * The chat settings title, used both as a wait condition and in failure labels.
     */
    private fun title(screen: Activity) = screen.findViewById<TextView>(R.id.titleTextView).text.toString()

    /** Chat settings show the group chat, rename it and add the people picked on the user picker, whom the header then counts. */
    @Test
    fun chatSettingsRenameAndAddParticipants() {
        AppFlow.openMain()
        val settings = AppFlow.show<ChatSettingsActivity>(ChatSettingsActivity.newIntent(AppFlow.app, "n-acme", "chat-1"))
        AppFlow.idleUntil("the chat's title") { title(settings) == "Kick-off prep" }
        AppFlow.find(settings, "Bob Jansen")
        try {
            // Edit switches the title to an editable field, and done saves it.
            shadowOf(settings).clickMenuItem(R.id.edit)
            AppFlow.idleUntil("edit mode") { settings.findViewById<EditText>(R.id.titleEditText).isShown }
            settings.findViewById<EditText>(R.id.titleEditText).setText("Kick-off squad")
            shadowOf(settings).clickMenuItem(R.id.done)
            AppFlow.idleUntil("the new title stored") { chat("chat-1")["title"].asString == "Kick-off squad" }
        } finally {
            // Restores the fixture title on the backend even if the rename fails, so other tests
            // still see the original.
            TimelineBackend.api("POST", "networks/n-acme/conversations/chat-1/title", mapOf("title" to "Kick-off prep"))
        }

        // This label starts the user picker with the current participants filtered out.
        settings.findViewById<TextView>(R.id.addParticipantsLabel).performClick()
        val picker = AppFlow.nextStarted(settings)
        assertEquals(SelectUsersActivity::class.java.name, picker.component!!.className)
        // containsAll rather than equality, so extra filtered ids do not fail the check.
        assertTrue(picker.getStringArrayListExtra("FILTERED_USERS_EIDS")!!.containsAll(listOf("u-ann", "u-bob", "u-carla")))
        // Simulates the picker returning one chosen user; the settings screen must then add that
        // user on the backend.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, Intent().putStringArrayListExtra("SELECTED_USERS_EIDS", arrayListOf("u-dirk")))
        AppFlow.idleUntil("dirk in the chat") { chat("chat-1")["_embedded"].asJsonObject["participants"].asJsonArray.any { it.asJsonObject["EID"].asString == "u-dirk" } }
        val count = settings.findViewById<TextView>(R.id.participantsCountTextView)
        // Three existing participants plus the added one make four in the formatted header; the
        // current text goes into the label to explain a failure.
        AppFlow.idleUntil("four participants shown, not ${count.text}") { count.text == settings.getString(R.string.MESSAGE_INFO_GROUP_HEADER_SUBTITLE, 4) }
    }

    /** A one-to-one chat is titled after the other participant. */
    @Test
    fun oneToOneChatIsTitledAfterTheOtherPerson() {
        AppFlow.openMain()
        // Sends a private message to one user; the response names the chat it went to, whose EID
        // is read next.
        val sent = TimelineBackend.api("POST", "networks/n-acme/messages", mapOf("type" to "private", "text" to "Hi Carla",
            "recipient" to mapOf("EID" to "u-carla", "type" to "user")))!!.asJsonObject
        val chatEid = sent["data"].asJsonObject["conversation"].asJsonObject["EID"].asString
        val settings = AppFlow.show<ChatSettingsActivity>(ChatSettingsActivity.newIntent(AppFlow.app, "n-acme", chatEid))
        // The title must be the other participant's name, not the signed-in user's.
        AppFlow.idleUntil("the other person's name as title, not ${title(settings)}") { title(settings) == "Carla Smit" }
    }

    /** An untitled group chat with one other participant is titled after that person alone. */
    @Test
    fun untitledGroupChatWithOneOtherIsTitledAfterThem() = PlatformFlow.withRecord("chats", "chat-1", { chat ->
        chat.remove("title")
        // Drops the title and leaves exactly two participants, so the title has to fall back to
        // the one other person.
        chat.add("\$participants", com.google.gson.JsonArray().apply { add("u-ann"); add("u-bob") })
    }) {
        AppFlow.openMain()
        val settings = AppFlow.show<ChatSettingsActivity>(ChatSettingsActivity.newIntent(AppFlow.app, "n-acme", "chat-1"))
        AppFlow.idleUntil("bob's name as title, not ${title(settings)}") { title(settings) == "Bob Jansen" }
    }

    /**
     * The rows of the all-users list that are UserUiModel; filterIsInstance drops any other row
     * kind.
     */
    private fun listed(picker: SelectUsersActivity) =
        (picker.findViewById<androidx.recyclerview.widget.RecyclerView>(AppR.id.allUsersRecycler).adapter as DelegatableAdapter).items.filterIsInstance<UserUiModel>()

    /** The user picker leaves out the excluded people, asks for a pick before Done, and returns the picked person. */
    @Test
    fun userPickerReturnsThePickedUser() {
        AppFlow.openMain()
        // The ids passed as filteredIds must be left out of the list.
        val picker = AppFlow.show<SelectUsersActivity>(SelectUsersActivity.newIntent(AppFlow.app, "n-acme", filteredIds = listOf("u-ann", "u-bob")))
        // Waits for a user who is listed, so the exclusion check runs on a loaded list.
        AppFlow.idleUntil("the people to pick") { listed(picker).any { it.eid == "u-dirk" } }
        assertFalse(listed(picker).any { it.eid == "u-bob" || it.eid == "u-ann" })

        // Done without a pick leaves the picker open.
        shadowOf(picker).clickMenuItem(R.id.done)
        assertFalse(picker.isFinishing)

        AppFlow.tap(picker, "Dirk Bakker")
        // The pick appears in the selected-users list; waiting for it makes sure the selection is
        // registered before Done.
        AppFlow.idleUntil("dirk picked") { (picker.findViewById<androidx.recyclerview.widget.RecyclerView>(AppR.id.selectedUsersRecycler).adapter as DelegatableAdapter).items.isNotEmpty() }
        shadowOf(picker).clickMenuItem(R.id.done)
        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // Exactly the picked user's EID is returned.
        assertEquals(listOf("u-dirk"), shadowOf(picker).resultIntent.getStringArrayListExtra("SELECTED_USERS_EIDS"))
    }

    /** Types [text] into the chat screen's compose box once it has loaded its draft (a user types into a shown box) and sends it. */
    private fun send(screen: ConversationActivity, text: String) {
        var compose: ComposeCommentFragment? = null
        // The compose fragment is added to its container later; waiting for its view lets
        // requireView below succeed.
        AppFlow.idleUntil("the compose box") {
            compose = screen.supportFragmentManager.findFragmentById(AppR.id.conversationComposeContainer) as ComposeCommentFragment?
            compose?.view != null
        }
        var loaded = false
        // Observed with the screen as lifecycle owner; the first state with a non-null recipient
        // is taken as the loaded draft.
        ViewModelProvider(compose!!)[ComposeMessageViewModel::class.java].observeUiState(screen) { loaded = it.recipient != null }
        AppFlow.idleUntil("the compose box's draft") { loaded }
        compose!!.requireView().findViewById<EditText>(R.id.commentContentEditText).setText(text)
        val button = compose!!.requireView().findViewById<android.view.View>(R.id.commentSendImageButton)
        // The button is clicked only when enabled and shown, as a user could.
        AppFlow.idleUntil("the send button") { button.isEnabled && button.isShown }
        button.performClick()
    }

    /** A message typed in a group chat's compose box is posted to that chat. */
    @Test
    fun chatMessageIsPostedToTheChat() {
        AppFlow.openMain()
        send(AppFlow.show(ConversationActivity.getStartIntent(AppFlow.app, "n-acme", "chat-1")), "Slides look good")
        // chatBodies reads the message texts of that chat from the backend.
        AppFlow.idleUntil("the message posted") { PlatformFlow.chatBodies("chat-1").contains("Slides look good") }
    }

    /** The private message action on a profile opens a chat with that person; the first message starts a one-on-one chat. */
    @Test
    fun privateMessageFromAProfileStartsAChat() {
        AppFlow.openMain()
        // Opens the people list through the More menu screen with the People destination.
        val people = AppFlow.show<MoreMenuNavigationActivity>(MoreMenuNavigationActivity.getIntent(AppFlow.app, Navigation.People))
        AppFlow.tap(people, "Bob Jansen")
        val profile = AppFlow.show<UserActivity>(AppFlow.nextStarted(people))
        AppFlow.idleUntil("the compose button") { profile.findViewById<android.view.View>(R.id.containerFab).isShown }
        // What picking "Private message" in the compose button's menu does.
        (profile.supportFragmentManager.findFragmentByTag("0") as TimelineFragment).onFabClicked(FabAction.PRIVATE)
        // The private-message action leads through the inbox, which starts the conversation
        // screen.
        val inbox = AppFlow.show<InboxActivity>(AppFlow.nextStarted(profile))
        val conversation = AppFlow.show<ConversationActivity>(AppFlow.nextStarted(inbox))
        AppFlow.idleUntil("Bob's name as title") { conversation.supportActionBar?.title == "Bob Jansen" }
        send(conversation, "Lunch on Friday?")
        // Searches, as the recipient, conversation messages for the sent text; the query is
        // URL-encoded.
        fun bobsChats() = TimelineBackend.api("GET", "networks/n-acme/search?q=Lunch%20on%20Friday&type=conversation%3Emessage", user = "bob")!!
            .asJsonObject["_embedded"].asJsonObject["conversations"].asJsonArray
        AppFlow.idleUntil("the message in a chat of bob's") { bobsChats().size() > 0 }
        // The chat found must be one-on-one, not a group.
        assertEquals("one-on-one", chat(bobsChats()[0].asJsonObject["EID"].asString)["conversationType"].asString)
    }

    /** With compose options taken from the postable types (a debug menu switch), a profile's compose button still offers a private message. */
    @Test
    fun profileOffersAPrivateMessageWhenOptionsComeFromPostableTypes() {
        AppFlow.openMain()
        AppFlow.app.localFeatureToggleRepository.apply { copy(postableOptionsEndpoint = true) }
        val people = AppFlow.show<MoreMenuNavigationActivity>(MoreMenuNavigationActivity.getIntent(AppFlow.app, Navigation.People))
        AppFlow.tap(people, "Bob Jansen")
        val profile = AppFlow.show<UserActivity>(AppFlow.nextStarted(people))
        val fab = profile.findViewById<android.view.View>(R.id.containerFab)
        AppFlow.idleUntil("the compose button") { fab.isShown }
        // Clicking the compose button opens a popup whose ListView holds the offered actions as
        // MenuItems.
        fab.performClick()
        val list = AppFlow.find<ListView>(shadowOf(AppFlow.app).latestPopupWindow.contentView)!!
        val offered = (0 until list.adapter.count).map { (list.adapter.getItem(it) as MenuItem).title.toString() }
        // The offered titles serve as the failure message.
        assertTrue(offered.toString(), profile.getString(R.string.FAB_PRIVATE) in offered)
    }
}
