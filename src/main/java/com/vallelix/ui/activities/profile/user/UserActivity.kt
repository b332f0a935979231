package com.vallelix.ui.activities.profile.user

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.vallelix.api.UserService
import com.vallelix.ui.activities.SimpleFragmentContainerActivity
import com.vallelix.ui.fragments.TimelineFragment
import com.vallelix.util.unsafeLazy
import javax.inject.Inject
import nl.vallelix.socrates.R

/** A person's profile: name and job title over the updates posted to them. */
class UserActivity : SimpleFragmentContainerActivity() {

    @Inject
    lateinit var userService: UserService

    private val userEid: String by unsafeLazy { requireNotNull(intent.getStringExtra(USER_EID)) }

    override fun createPages() = listOf(Page(R.string.MENU_ITEM_TIMELINE) { TimelineFragment.getUserTimelineInstance(userEid) })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userService.getUser(networkEid, userEid).showOnUi {
            title = it.fullName
            setSubtitle(it.jobTitle)
        }
    }

    companion object {
        private const val USER_EID = "USER_EID"

        @JvmStatic
        fun getStartIntent(context: Context?, networkEid: String, userEid: String): Intent =
            Intent(context, UserActivity::class.java).putExtra(NETWORK_EID, networkEid).putExtra(USER_EID, userEid)
    }
}
