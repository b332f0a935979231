/*
 * Runs one chat screen and keeps its toolbar in step with two sources: the stored chat from
 * ChatRepository and the update broadcasts the React Native side sends. With a conversation eid it
 * observes the stored chat and asks LoadChatDetailsUseCase for fresh details; without one it
 * fetches only the other user's name for the title. otherParticipantId, written by both sources,
 * decides whether a toolbar tap opens a profile and which compose box is created. The receiver and
 * every subscription live from onCreate until onDestroy.
 */
package com.vallelix.ui.activities

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.Glide
import com.facebook.react.ReactInstanceManager
import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.api.UserService
import com.vallelix.controller.reactnative.ReactBroadcastManager
import com.vallelix.dagger.IoScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.setVisible
import com.vallelix.model.domain.ChatModel
import com.vallelix.storage.repository.ChatRepository
import com.vallelix.ui.activities.profile.user.UserActivity
import com.vallelix.ui.fragments.ComposeCommentFragment
import com.vallelix.usecase.LoadChatDetailsUseCase
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.SharedStorageUtils
import com.vallelix.util.plusAssign
import com.vallelix.util.unsafeLazy
import dagger.android.AndroidInjection
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.disposables.CompositeDisposable
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_conversation.*
import nl.vallelix.socrates.R

/**
 * A chat. Its messages are the React Native chat's (hosted in conversationContainer), the compose
 * box under them is the app's own; this screen keeps the toolbar in step with the chat's details
 * and with what the chat broadcasts, and opens the chat's settings or, for a one-on-one chat, the
 * other person's profile. Started for a person without a chat, it starts one with the first message.
 */
class ConversationActivity : AppCompatActivity() {

    @Inject
    lateinit var reactInstanceManager: ReactInstanceManager

    @Inject
    lateinit var loadChatDetailsUseCase: LoadChatDetailsUseCase

    @Inject
    lateinit var chatRepository: ChatRepository

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    @Inject
    lateinit var userService: UserService

    @Inject
    @field:IoScheduler
    lateinit var ioScheduler: Scheduler

    @Inject
    @field:UiScheduler
    lateinit var uiScheduler: Scheduler

    /**
     * Disposed in onDestroy, so no result reaches a destroyed screen.
     */
    private val disposables = CompositeDisposable()
    /**
     * Read on first use; requireNotNull makes a start without a network eid fail there.
     */
    private val networkEid: String by unsafeLazy { requireNotNull(intent.getStringExtra(NETWORK_EID)) }
    /**
     * Null for a chat not started yet; then onCreate takes the new-chat path, the menu has no
     * settings and loadDetails does nothing.
     */
    private val conversationEid: String? by unsafeLazy { intent.getStringExtra(CONVERSATION_ID) }
    /**
     * The one-on-one partner; null for a group, and then a toolbar tap does nothing.
     */
    private var otherParticipantId: String? = null

    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts for another chat are ignored; those built by
            // getBroadcastIntentForReactNative always carry a conversation id, so a
            // not-yet-started chat ignores them all.
            if (intent.getStringExtra(CONVERSATION_ID) != conversationEid) return
            intent.getStringExtra(TITLE)?.let { supportActionBar?.title = it }
            // Kept only when the broadcast says one-on-one; a group broadcast clears it, so
            // toolbar taps stop opening a profile.
            otherParticipantId = intent.getStringExtra(OTHER_PARTICIPANT_ID).takeIf { intent.getBooleanExtra(IS_ONE_ON_ONE, false) }
            showAvatar(intent.getStringExtra(OTHER_PARTICIPANT_AVATAR_URL))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injected before super.onCreate, so the fields are set before any fragment is restored.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversation)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, toolbar)
        // The partner is read at tap time, so later changes to otherParticipantId take effect.
        toolbar.setOnClickListener { otherParticipantId?.let { startActivity(UserActivity.getStartIntent(this, networkEid, it)) } }

        if (!reactInstanceManager.hasStartedCreatingInitialContext()) reactInstanceManager.createReactContextInBackground()
        // Registered here and unregistered in onDestroy, so updates also arrive while the screen
        // is stopped.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(updateReceiver, IntentFilter(ReactBroadcastManager.ACTION_UPDATE_CONVERSATION_DATA))

        val chatEid = conversationEid
        if (chatEid == null) {
            val otherUserEid = requireNotNull(intent.getStringExtra(OTHER_PARTICIPANT_ID))
            otherParticipantId = otherUserEid
            showCompose { ComposeCommentFragment.newInstanceForOneOnOneNewChat(networkEid, otherUserEid) }
            disposables += userService.getUser(networkEid, otherUserEid)
                .subscribeOn(ioScheduler)
                .observeOn(uiScheduler)
                .subscribe({ supportActionBar?.title = it.fullName }, { ErrorHandler.handleError(this, it) })
            // The new-chat path ends here: there is no stored chat to observe and no details to
            // load.
            return
        }
        // filterSome skips emissions where no chat is stored; each stored change redraws the
        // toolbar and may add the compose box.
        disposables += chatRepository.observeChatByEid(chatEid).filterSome()
            .observeOn(uiScheduler)
            .subscribe(::showChat) { ErrorHandler.handleError(this, it) }
        // The use case's result itself is ignored; only its errors are handled here.
        loadDetails()
    }

    /**
     * Puts the compose box under the chat once; a recreated screen keeps the one it had. The chat's details may
     * arrive after the screen saved its state: a box lost that way is added again when the chat shows anew.
     */
    private fun showCompose(create: () -> ComposeCommentFragment) {
        if (supportFragmentManager.findFragmentById(R.id.conversationComposeContainer) != null) return
        // The add runs synchronously, so the check above sees this box on any later call.
        supportFragmentManager.beginTransaction().add(R.id.conversationComposeContainer, create()).commitNowAllowingStateLoss()
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver)
        disposables.dispose()
        super.onDestroy()
    }

    private fun loadDetails() {
        // With no conversation eid the elvis return leaves without loading anything.
        disposables += loadChatDetailsUseCase.execute(networkEid, conversationEid ?: return)
            .subscribeOn(ioScheduler)
            .observeOn(uiScheduler)
            .subscribe({}, { ErrorHandler.handleError(this, it) })
    }

    private fun showChat(chat: ChatModel) {
        val activeUserEid = sharedStorageUtils.userEid
        supportActionBar?.title = chat.displayTitle(this, activeUserEid)
        // Every participant's full name, the active user included, joined with joinToString's
        // default comma and space.
        conversationParticipantsTextView.text = chat.participants.joinToString { it.name.fullName }
        when (val details = chat.details) {
            is ChatModel.ChatDetails.Group -> {
                // A group has no single partner, so toolbar taps open nothing and the group
                // compose box is chosen.
                otherParticipantId = null
                showAvatar(details.iconThumbnailUrl)
            }
            // The first participant other than the active user becomes the partner; if none is
            // found, the partner and avatar keep their earlier values.
            ChatModel.ChatDetails.Single -> chat.participants.firstOrNull { it.eid != activeUserEid }?.let {
                otherParticipantId = it.eid
                showAvatar(it.avatarUrl)
            }
        }
        // Taken as a local so the lambda sees this value; showCompose runs it only while no box
        // exists, so a box made earlier keeps its kind.
        val otherUserEid = otherParticipantId
        showCompose {
            if (otherUserEid != null) {
                ComposeCommentFragment.newInstanceForOneOnOneChat(networkEid, chat.eid, otherUserEid)
            } else {
                ComposeCommentFragment.newInstanceForGroupChat(networkEid, chat.eid)
            }
        }
    }

    private fun showAvatar(url: String?) {
        conversationAvatarImageView.setVisible(!url.isNullOrBlank())
        if (!url.isNullOrBlank()) Glide.with(this).load(url).circleCrop().into(conversationAvatarImageView)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // A chat not started yet has no settings.
        if (conversationEid != null) menu.add(Menu.NONE, R.id.conversationContainer, Menu.NONE, R.string.CONVERSATION_GROUP_INFO)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            // The settings item uses R.id.conversationContainer as its id and exists only when
            // conversationEid is set, so requireNotNull holds here.
            R.id.conversationContainer -> startActivityForResult(ChatSettingsActivity.newIntent(this, networkEid, requireNotNull(conversationEid)), REQUEST_CHAT_SETTINGS)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK return reloads the details; a cancelled settings screen leaves them.
        if (requestCode == REQUEST_CHAT_SETTINGS && resultCode == Activity.RESULT_OK) loadDetails()
    }

    /**
     * One set of extra keys serves the start intents and the React Native broadcast, so
     * CONVERSATION_ID and OTHER_PARTICIPANT_ID mean the same in both.
     */
    companion object {
        private const val NETWORK_EID = "NETWORK_EID"
        private const val CONVERSATION_ID = "CONVERSATION_ID"
        private const val IS_ONE_ON_ONE = "IS_ONE_ON_ONE"
        private const val OTHER_PARTICIPANT_ID = "OTHER_PARTICIPANT_ID"
        private const val OTHER_PARTICIPANT_AVATAR_URL = "OTHER_PARTICIPANT_AVATAR_URL"
        private const val TITLE = "TITLE"
        private const val REQUEST_CHAT_SETTINGS = 612

        @JvmStatic
        fun getStartIntent(context: Context, networkEid: String, conversationEid: String): Intent =
            Intent(context, ConversationActivity::class.java).putExtra(NETWORK_EID, networkEid).putExtra(CONVERSATION_ID, conversationEid)

        /** A chat with [otherUserEid] that the first message starts. */
        @JvmStatic
        fun getNewChatIntent(context: Context, networkEid: String, otherUserEid: String): Intent =
            Intent(context, ConversationActivity::class.java).putExtra(NETWORK_EID, networkEid).putExtra(OTHER_PARTICIPANT_ID, otherUserEid)

        /** What the chat reports about itself, for the open conversation screen's toolbar. */
        @JvmStatic
        fun getBroadcastIntentForReactNative(
            networkEid: String,
            conversationId: String,
            isOneOnOneConversation: Boolean,
            otherParticipantId: String?,
            otherParticipantAvatarUrl: String?,
            title: String?
        ): Intent = Intent(ReactBroadcastManager.ACTION_UPDATE_CONVERSATION_DATA)
            .putExtra(NETWORK_EID, networkEid)
            .putExtra(CONVERSATION_ID, conversationId)
            .putExtra(IS_ONE_ON_ONE, isOneOnOneConversation)
            .putExtra(OTHER_PARTICIPANT_ID, otherParticipantId)
            .putExtra(OTHER_PARTICIPANT_AVATAR_URL, otherParticipantAvatarUrl)
            .putExtra(TITLE, title)

        /** A group's own title, else the other participants' names. */
        fun ChatModel.displayTitle(context: Context, activeUserEid: String?): String {
            (details as? ChatModel.ChatDetails.Group)?.title?.takeIf { it.isNotBlank() }?.let { return it }
            val others = participants.filter { it.eid != activeUserEid }.map { it.name.fullName }
            // A blank group title counts as none. No other participant gives an empty title and
            // one gives that name; two fill CONVERSATION_GROUP_TITLE_TWO_USERS, and three others
            // A, B and C give CONVERSATION_GROUP_TITLE with A and "2", the count of the rest.
            return when (others.size) {
                0, 1 -> others.firstOrNull().orEmpty()
                2 -> context.getString(R.string.CONVERSATION_GROUP_TITLE_TWO_USERS, others[0], others[1])
                else -> context.getString(R.string.CONVERSATION_GROUP_TITLE, others[0], (others.size - 1).toString())
            }
        }
    }
}
