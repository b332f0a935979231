/*
 * Shows one page listing the recipients of the message whose id is in the intent, titled like the
 * page.
 */
package com.vallelix.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.vallelix.ui.fragments.MessageRecipientsListFragment
import nl.vallelix.socrates.R

/** The groups and people a message was posted to. */
class RecipientListActivity : SimpleFragmentContainerActivity() {

    override fun createPages() = listOf(
        Page(R.string.RECIPIENTS_TITLE) {
            // requireNotNull throws if the intent lacks the message id.
            MessageRecipientsListFragment.newInstance(networkEid, requireNotNull(intent.getStringExtra(MESSAGE_EID)))
        }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.RECIPIENTS_TITLE)
    }

    companion object {
        /**
         * Same key string as MessageDetailActivity.MESSAGE_EID.
         */
        private const val MESSAGE_EID = "MESSAGE_EID"

        @JvmStatic
        fun getStartIntent(context: Context, networkEid: String, messageEid: String): Intent =
            Intent(context, RecipientListActivity::class.java).putExtra(NETWORK_EID, networkEid).putExtra(MESSAGE_EID, messageEid)
    }
}
