/*
 * Hosts the notification settings screen for one of three structured group collections, chosen by
 * the companion factories that build the launching intent. onCreate reads the network id and
 * collection type from the extras, picks the matching fragment, and adds it only on first
 * creation. updateTitle, from TitleListener, stores the title and shows it in the action bar. The
 * search menu item then opens the matching search screen and passes that stored title as the hint.
 */
package com.vallelix.ui.fragments.settings.notification.group

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.vallelix.model.domain.GroupsCollectionType
import com.vallelix.model.domain.GroupsCollectionType.MY_BASIC_GROUPS_STRUCTURED
import com.vallelix.model.domain.GroupsCollectionType.MY_BUSINESS_UNITS_STRUCTURED
import com.vallelix.model.domain.GroupsCollectionType.MY_DEPARTMENTS_STRUCTURED
import com.vallelix.ui.activities.settings.notification.TitleListener
import com.vallelix.ui.activities.users.SearchActivity
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.unsafeLazy
import kotlinx.android.synthetic.main.activity_group_notifications.*
import nl.vallelix.socrates.R

class GroupNotificationSettingsActivity : AppCompatActivity(), TitleListener {

    /**
     * Read lazily from the launching intent. The cast throws if the extra is missing, so the
     * activity must be started through one of the companion factories.
     */
    private val networkEid: String by unsafeLazy { intent.extras?.get(NETWORK_EID) as String }
    /**
     * Chooses both the fragment shown and the search screen opened. Any type other than the three
     * structured ones makes onCreate or search throw IllegalArgumentException.
     */
    private val groupType: GroupsCollectionType by unsafeLazy { intent.extras?.get(GROUP_LIST_TYPE) as GroupsCollectionType }
    /**
     * Holds the last value given to updateTitle. It stays null until then, so an early search
     * sends a null hint.
     */
    private var title: String? = null

    companion object {

        private const val NETWORK_EID = "NETWORK_EID"
        private const val GROUP_LIST_TYPE = "GROUP_LIST_TYPE"

        /**
         * Each factory pairs the network id with exactly one collection type, and both onCreate
         * and onOptionsItemSelected switch on that type.
         */
        fun ofMyBasicGroups(context: Context, networkEid: String) = Intent(context, GroupNotificationSettingsActivity::class.java)
            .putExtra(NETWORK_EID, networkEid)
            .putExtra(GROUP_LIST_TYPE, MY_BASIC_GROUPS_STRUCTURED)

        fun ofMyBusinessUnits(context: Context, networkEid: String) = Intent(context, GroupNotificationSettingsActivity::class.java)
            .putExtra(NETWORK_EID, networkEid)
            .putExtra(GROUP_LIST_TYPE, MY_BUSINESS_UNITS_STRUCTURED)

        fun ofMyDepartments(context: Context, networkEid: String) = Intent(context, GroupNotificationSettingsActivity::class.java)
            .putExtra(NETWORK_EID, networkEid)
            .putExtra(GROUP_LIST_TYPE, MY_DEPARTMENTS_STRUCTURED)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_notifications)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, toolbar)

        toolbar.setNavigationOnClickListener { onBackPressed() }

        // Runs only on first creation. After a configuration change the fragment manager restores
        // the existing fragment, and replacing it again would discard that fragment's state.
        if (savedInstanceState == null) {
            val fragment = when (groupType) {
                MY_BASIC_GROUPS_STRUCTURED -> GroupNotificationSettingsFragment.ofMyBasicGroups(networkEid)
                MY_BUSINESS_UNITS_STRUCTURED -> GroupNotificationSettingsFragment.ofMyBusinessUnits(networkEid)
                MY_DEPARTMENTS_STRUCTURED -> GroupNotificationSettingsFragment.ofMyDepartments(networkEid)
                else -> throw IllegalArgumentException("Invalid group type : $groupType")
            }
            with(supportFragmentManager.beginTransaction()) {
                replace(R.id.containerGroupNotifications, fragment)
                commit()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.group_menu, menu)
        // Hides the item with id menu from the shared group_menu while leaving the other items,
        // such as search, visible.
        menu.findItem(R.id.menu)?.isVisible = false
        NetworkColorUtils.setMenuIconsTint(menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.search) {
            val intent = when (groupType) {
                MY_BASIC_GROUPS_STRUCTURED -> SearchActivity.getMyBasicGroupsSearchIntent(this, networkEid)
                MY_BUSINESS_UNITS_STRUCTURED -> SearchActivity.getMyBusinessUnitsSearchIntent(this, networkEid)
                MY_DEPARTMENTS_STRUCTURED -> SearchActivity.getMyDepartmentsSearchIntent(this, networkEid)
                else -> throw IllegalArgumentException("Invalid group type : $groupType")
            }
            // Passes the current title as the search hint. It is null if updateTitle has not yet
            // run.
            intent.putExtra("SEARCH_HINT", title)
            startActivity(intent)
        }
        // The super call runs even after search is launched, so its result, not true, is returned
        // for every item.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Stores the title for later use as the search hint, as well as showing it in the action bar.
     */
    override fun updateTitle(title: String) {
        this.title = title
        supportActionBar?.title = title
    }
}
