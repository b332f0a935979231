/*
 * Shows a business unit as two pages: its local departments and its group timeline. Each page's
 * fragment is built when its lambda runs; the departments page reads the stored group from
 * dbHandler to decide whether the user is an admin. The group comes from the intent.
 */
package com.vallelix.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.vallelix.model.domain.GroupRole
import com.vallelix.storage.IDBHandler
import com.vallelix.ui.fragments.GroupsListFragment
import com.vallelix.ui.fragments.TimelineFragment
import com.vallelix.ui.models.GroupItemUiModel
import com.vallelix.util.unsafeLazy
import javax.inject.Inject
import nl.vallelix.socrates.R

/** A business unit: its local departments and its timeline. Admins of the unit see all departments. */
class OrganizationActivity : SimpleFragmentContainerActivity() {

    @Inject
    lateinit var dbHandler: IDBHandler

    /**
     * A missing extra makes the cast throw on first use.
     */
    private val group by unsafeLazy { intent.getSerializableExtra(GROUP) as GroupItemUiModel }

    override fun createPages() = listOf(
        Page(R.string.ORGANIZATION_DEPARTMENTS) {
            // A group that is not stored, or has no metadata, counts as not admin.
            val isAdmin = dbHandler.getGroup(group.eid)?.endUserMetadata?.role == GroupRole.ADMIN.role
            GroupsListFragment.ofMyLocalDepartments(networkEid, group.eid, isAdmin)
        },
        Page(R.string.MENU_ITEM_TIMELINE) { TimelineFragment.getGroupTimelineInstance(group.eid) }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The title comes from the group passed in the intent.
        title = group.name
    }

    companion object {
        private const val GROUP = "GROUP"

        @JvmStatic
        fun getStartIntent(context: Context?, networkEid: String, group: GroupItemUiModel): Intent =
            Intent(context, OrganizationActivity::class.java).putExtra(NETWORK_EID, networkEid).putExtra(GROUP, group)
    }
}
