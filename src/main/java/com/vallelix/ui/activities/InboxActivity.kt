package com.vallelix.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.view.MenuItem
import android.widget.ListView
import android.widget.SimpleAdapter
import androidx.appcompat.app.AppCompatActivity
import com.facebook.react.ReactInstanceManager
import com.vallelix.dagger.UiScheduler
import com.vallelix.error.ErrorHandler
import com.vallelix.model.domain.ChatModel
import com.vallelix.storage.repository.ChatRepository
import com.vallelix.ui.activities.ConversationActivity.Companion.displayTitle
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.SharedStorageUtils
import dagger.android.AndroidInjection
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.disposables.Disposable
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_simple_container.*
import nl.vallelix.socrates.R

/**
 * The private chats, newest first; a tap opens the chat. Started for a recipient, it opens the
 * one-on-one chat with that person, or a new chat with them when there is none.
 */
class InboxActivity : AppCompatActivity() {

    @Inject
    lateinit var reactInstanceManager: ReactInstanceManager

    @Inject
    lateinit var chatRepository: ChatRepository

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    @Inject
    @field:UiScheduler
    lateinit var uiScheduler: Scheduler

    private var chatsSubscription: Disposable? = null
    private val list by lazy { ListView(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_container)
        toolbar.setTitle(R.string.NOTIFICATION_SETTINGS_PRIVATE_MESSAGES_TITLE)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, toolbar)
        container.addView(list)

        if (!reactInstanceManager.hasStartedCreatingInitialContext()) reactInstanceManager.createReactContextInBackground()
        val networkEid = requireNotNull(sharedStorageUtils.networkEid)
        val activeUserEid = sharedStorageUtils.userEid
        var recipientEid = if (savedInstanceState == null) intent.getStringExtra(RECIPIENT_EID) else null
        chatsSubscription = chatRepository.observeChats()
            .map { all -> all.sortedByDescending { it.lastUpdated } }
            .observeOn(uiScheduler)
            .subscribe({ sorted ->
                recipientEid?.let { recipient ->
                    recipientEid = null
                    sorted.firstOrNull { it.isOneOnOneWith(recipient) }?.let { open(networkEid, it) }
                        ?: startActivity(ConversationActivity.getNewChatIntent(this, networkEid, recipient))
                }
                show(networkEid, sorted, activeUserEid)
            }, { ErrorHandler.handleError(this, it) })
    }

    override fun onDestroy() {
        chatsSubscription?.dispose()
        super.onDestroy()
    }

    private fun show(networkEid: String, sorted: List<ChatModel>, activeUserEid: String?) {
        val rows = sorted.map {
            mapOf(TITLE to it.displayTitle(this, activeUserEid), DATE to DateUtils.getRelativeTimeSpanString(it.lastUpdated.time).toString())
        }
        list.adapter = SimpleAdapter(this, rows, android.R.layout.simple_list_item_2, arrayOf(TITLE, DATE), intArrayOf(android.R.id.text1, android.R.id.text2))
        list.setOnItemClickListener { _, _, position, _ -> open(networkEid, sorted[position]) }
    }

    private fun open(networkEid: String, chat: ChatModel) = startActivity(ConversationActivity.getStartIntent(this, networkEid, chat.eid))

    private fun ChatModel.isOneOnOneWith(userEid: String) = details == ChatModel.ChatDetails.Single && participants.any { it.eid == userEid }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val RECIPIENT_EID = "RECIPIENT_EID"
        private const val TITLE = "title"
        private const val DATE = "date"

        @JvmStatic
        fun getStartChatIntent(context: Context, recipientEid: String): Intent =
            Intent(context, InboxActivity::class.java).putExtra(RECIPIENT_EID, recipientEid)
    }
}
