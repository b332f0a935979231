package com.vallelix.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.vallelix.api.GroupService
import com.vallelix.ui.fragments.FeaturedFragment
import com.vallelix.ui.fragments.TimelineFragment
import com.vallelix.ui.fragments.users.UserListFragment
import com.vallelix.util.unsafeLazy
import javax.inject.Inject
import nl.vallelix.socrates.R

/** A group: its timeline, featured content and members, under the group's name. */
class GroupActivity : SimpleFragmentContainerActivity() {

    @Inject
    lateinit var groupService: GroupService

    private val groupEid: String by unsafeLazy { requireNotNull(intent.getStringExtra(GROUP_EID)) }

    override fun createPages() = listOf(
        Page(R.string.MENU_ITEM_TIMELINE) { TimelineFragment.getGroupTimelineInstance(groupEid) },
        Page(R.string.MENU_ITEM_FEATURED) { FeaturedFragment.groupFeatured(groupEid) },
        Page(R.string.GROUP_MEMBERS) { UserListFragment.getGroupMembersInstance(networkEid, groupEid) }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        groupService.getGroup(networkEid, groupEid).showOnUi {
            title = it.name
            setSubtitle(it.description)
        }
    }

    companion object {
        private const val GROUP_EID = "GROUP_EID"

        @JvmStatic
        fun getStartIntent(context: Context?, networkEid: String, groupEid: String): Intent =
            Intent(context, GroupActivity::class.java).putExtra(NETWORK_EID, networkEid).putExtra(GROUP_EID, groupEid)
    }
}
