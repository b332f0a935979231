package com.vallelix.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.vallelix.api.GroupService
import com.vallelix.storage.IDBHandler
import com.vallelix.ui.fragments.FeaturedFragment
import com.vallelix.ui.fragments.TimelineFragment
import com.vallelix.ui.fragments.options.group.GroupOptionsFragment
import com.vallelix.ui.fragments.users.UserListFragment
import com.vallelix.ui.models.GroupMembershipTileUiModel
import com.vallelix.ui.models.MembershipType
import com.vallelix.usecase.ConfigureGroupNotificationsUseCase
import com.vallelix.usecase.GroupOptionType
import com.vallelix.usecase.JoinGroupUseCaseRx
import com.vallelix.usecase.LeaveGroupUseCaseRx
import com.vallelix.util.unsafeLazy
import javax.inject.Inject
import nl.vallelix.socrates.R

/** A group: its timeline, featured content and members, under the group's name; the toolbar opens its options. */
class GroupActivity : SimpleFragmentContainerActivity(), GroupOptionsFragment.OptionListener {

    @Inject
    lateinit var groupService: GroupService

    @Inject
    lateinit var dbHandler: IDBHandler

    @Inject
    lateinit var joinGroupUseCase: JoinGroupUseCaseRx

    @Inject
    lateinit var leaveGroupUseCase: LeaveGroupUseCaseRx

    @Inject
    lateinit var configureGroupNotificationsUseCase: ConfigureGroupNotificationsUseCase

    private val groupEid: String by unsafeLazy { requireNotNull(intent.getStringExtra(GROUP_EID)) }

    override fun createPages() = listOf(
        Page(R.string.MENU_ITEM_TIMELINE) { TimelineFragment.getGroupTimelineInstance(groupEid) },
        Page(R.string.MENU_ITEM_FEATURED) { FeaturedFragment.groupFeatured(groupEid) },
        Page(R.string.GROUP_MEMBERS) { UserListFragment.getGroupMembersInstance(networkEid, groupEid) }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stored, so the options sheet and the option use cases find the group.
        groupService.getGroup(networkEid, groupEid).doOnSuccess(dbHandler::addGroup).showOnUi {
            title = it.name
            setSubtitle(it.description)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.group_menu, menu)
        menu.findItem(R.id.search).isVisible = false
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.menu) return super.onOptionsItemSelected(item)
        GroupOptionsFragment.newInstance(groupEid, networkEid).show(supportFragmentManager, GroupOptionsFragment.TAG)
        return true
    }

    override fun onGroupOptionSelected(option: GroupOptionType) {
        val action = when (option) {
            GroupOptionType.JOIN, GroupOptionType.REQUEST_MEMBERSHIP -> joinGroupUseCase.execute(networkEid, groupEid)
            GroupOptionType.LEAVE -> leaveGroupUseCase.execute(networkEid, groupEid)
            GroupOptionType.TURN_ON_NOTIFICATIONS -> configureGroupNotificationsUseCase.execute(networkEid, groupEid, true)
            GroupOptionType.TURN_OFF_NOTIFICATIONS -> configureGroupNotificationsUseCase.execute(networkEid, groupEid, false)
        }
        action.toSingleDefault(Unit).showOnUi { }
    }

    /** On the group's own page the membership tile does what its button says, as the group options do. */
    override fun onPinnedMessageClicked(message: GroupMembershipTileUiModel) {
        if (message.eid != groupEid) return super.onPinnedMessageClicked(message)
        when (message.membershipType) {
            MembershipType.JOIN_GROUP -> onGroupOptionSelected(GroupOptionType.JOIN)
            MembershipType.REQUEST_MEMBERSHIP -> onGroupOptionSelected(GroupOptionType.REQUEST_MEMBERSHIP)
            else -> Unit
        }
    }

    companion object {
        private const val GROUP_EID = "GROUP_EID"

        @JvmStatic
        fun getStartIntent(context: Context?, networkEid: String, groupEid: String): Intent =
            Intent(context, GroupActivity::class.java).putExtra(NETWORK_EID, networkEid).putExtra(GROUP_EID, groupEid)
    }
}
