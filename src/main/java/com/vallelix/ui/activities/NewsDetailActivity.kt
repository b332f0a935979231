/*
 * Fills the news parts of the message detail screen. createViewModel keeps a typed reference to
 * the news view model so the acknowledge chip can call it. renderDetails adds that chip for items
 * that can be acknowledged and sets the counters text and tap target. getIntent builds the start
 * intent with the extras the base screen reads.
 */
package com.vallelix.ui.activities

import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import com.vallelix.model.domain.NewsModel
import com.vallelix.ui.activities.users.UserListActivity
import kotlinx.android.synthetic.main.activity_message_detail.*
import nl.vallelix.socrates.R

/** A news item: read on opening, acknowledged on request, with who read and acknowledged it. */
class NewsDetailActivity : MessageDetailActivity<NewsModel>() {

    /**
     * Set in createViewModel, which onCreate calls before any render.
     */
    private lateinit var detailViewModel: NewsDetailViewModel

    override fun createViewModel(provider: ViewModelProvider) = provider[NewsDetailViewModel::class.java].also { detailViewModel = it }

    override fun renderDetails(message: NewsModel) {
        // The chip appears only for items that can be acknowledged; a tap once already
        // acknowledged sends nothing.
        if (message.isAcknowledgeable) {
            val label = if (message.isAcknowledgedByUser) R.string.NEWS_ITEM_BADGE_ACKNOWLEDGED else R.string.NEWS_ACKNOWLEDGE
            addAction(getString(label), message.isAcknowledgedByUser) {
                if (!message.isAcknowledgedByUser) detailViewModel.acknowledge(networkEid, messageEid)
            }
        }
        // Acknowledgeable items count acknowledgements, others count readers.
        detailCountersTextView.text = if (message.isAcknowledgeable) {
            getString(R.string.NEWS_ACKNOWLEDGED_COUNT, message.numAcknowledged)
        } else {
            getString(R.string.READERS_READ_COUNT, message.numReaders.toString())
        }
        // The tap opens the same list the counter counts.
        detailCountersTextView.setOnClickListener {
            startActivity(
                if (message.isAcknowledgeable) UserListActivity.getAcknowledgersIntent(this, messageEid, message.numAcknowledged)
                else UserListActivity.getReadersIntent(this, messageEid, message.numReaders)
            )
        }
    }

    companion object {
        /**
         * A null scrollToCommentSection is stored as false.
         */
        @JvmStatic
        @JvmOverloads
        fun getIntent(context: Context, networkEid: String, messageEid: String, pinned: Boolean, scrollToCommentSection: Boolean? = false): Intent =
            Intent(context, NewsDetailActivity::class.java)
                .putExtra(NETWORK_EID, networkEid)
                .putExtra(MESSAGE_EID, messageEid)
                .putExtra(PINNED, pinned)
                .putExtra(SCROLL_TO_COMMENTS, scrollToCommentSection == true)
    }
}
