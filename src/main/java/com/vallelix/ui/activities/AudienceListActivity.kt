/*
 * Shows one page listing who answered an event's invitation with a given RSVP status; the page and
 * the window take their title from TITLES for that status. getIntent packs network, message and
 * status, which are read back when the page is built.
 */
package com.vallelix.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.vallelix.model.Message
import com.vallelix.ui.fragments.users.UserListFragment
import com.vallelix.util.unsafeLazy
import nl.vallelix.socrates.R

/** The people who gave one answer to an event's invitation. */
class AudienceListActivity : SimpleFragmentContainerActivity() {

    /**
     * Read from the intent on first use; a missing extra makes the cast throw.
     */
    private val status: Message.RsvpStatus by unsafeLazy { intent.getSerializableExtra(STATUS) as Message.RsvpStatus }

    override fun createPages() = listOf(
        Page(TITLES.getValue(status)) {
            // requireNotNull fails at once if the intent lacks a message eid.
            UserListFragment.getAudienceMembersInstance(networkEid, requireNotNull(intent.getStringExtra(MESSAGE_EID)), status)
        }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(TITLES.getValue(status))
    }

    companion object {
        private const val MESSAGE_EID = "MESSAGE_EID"
        private const val STATUS = "STATUS"
        /**
         * Must hold every status a caller can pass, since getValue throws for a missing key.
         */
        private val TITLES = mapOf(
            Message.RsvpStatus.YES to R.string.EVENT_FILTER_PRESENCE_ATTENDING,
            Message.RsvpStatus.MAYBE to R.string.EVENT_FILTER_PRESENCE_MAYBE,
            Message.RsvpStatus.NO to R.string.EVENT_FILTER_PRESENCE_DECLINED,
            Message.RsvpStatus.UNSPECIFIED to R.string.EVENT_FILTER_PRESENCE_NO_RESPONSE
        )

        @JvmStatic
        fun getIntent(context: Context, networkEid: String, messageEid: String, status: Message.RsvpStatus): Intent =
            Intent(context, AudienceListActivity::class.java)
                .putExtra(NETWORK_EID, networkEid).putExtra(MESSAGE_EID, messageEid).putExtra(STATUS, status)
    }
}
