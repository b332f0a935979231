/*
 * Hosts a search screen for one network. The launching intent picks what to search: users, groups,
 * files, or the user's own groups, business units or departments. onCreate places the matching
 * list fragment, and the toolbar SearchView sends queries to a SearchViewModel scoped to this
 * activity. A submitted query is searched at once, while typed changes first pass through a
 * lifecycle-bound debouncer. The extras written by the companion builders are read back by key in
 * onCreate and onCreateOptionsMenu, so keys and value types must stay in step on both sides.
 */
package com.vallelix.ui.activities.users

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProvider
import com.vallelix.ui.fragments.FilesListFragment
import com.vallelix.ui.fragments.GroupsListFragment
import com.vallelix.ui.fragments.settings.notification.group.GroupNotificationSettingsFragment
import com.vallelix.ui.fragments.users.UserListFragment
import com.vallelix.ui.view.Debouncer
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.UiUtils
import com.vallelix.viewmodel.search.SearchViewModel
import dagger.android.AndroidInjection
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_search_user.*
import nl.vallelix.socrates.R

class SearchActivity : AppCompatActivity() {

    /**
     * Filled by AndroidInjection.inject in onCreate, which must run before the ViewModelProvider
     * call that reads it.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory
    /**
     * Scoped to this activity by ViewModelProvider(this, ...); both the submit callback and the
     * debouncer send queries to it.
     */
    private lateinit var searchViewModel: SearchViewModel

    companion object {
        /**
         * Each builder stores the network id and a SearchType; onCreate closes the activity when
         * the network id extra is absent.
         */
        @JvmStatic
        fun getUserSearchIntent(context: Context, networkEid: String): Intent {
            return Intent(context, SearchActivity::class.java).apply {
                putExtra(NETWORK_EID, networkEid)
                putExtra(SEARCH_TYPE, SearchType.USERS)
            }
        }

        @JvmStatic
        fun getGroupsSearchIntent(context: Context, networkEid: String): Intent {
            return Intent(context, SearchActivity::class.java).apply {
                putExtra(NETWORK_EID, networkEid)
                putExtra(SEARCH_TYPE, SearchType.GROUPS)
            }
        }

        /**
         * Files search also carries the folder whose files are listed and an optional hint label;
         * with a null hint the menu falls back to a label chosen by type.
         */
        @JvmStatic
        fun getFilesSearchIntent(context: Context, networkEid: String, parentFolderEid: String, searchHint: String? = null) =
            Intent(context, SearchActivity::class.java)
                .apply {
                    putExtra(NETWORK_EID, networkEid)
                    putExtra(SEARCH_TYPE, SearchType.FILES)
                    putExtra(PARENT_FOLDER_EID, parentFolderEid)
                    putExtra(SEARCH_HINT, searchHint)
                }

        /**
         * The keys are private, so outside code has no constant to write these extras with and
         * should go through the builders.
         */
        private const val NETWORK_EID = "NETWORK_EID"
        private const val SEARCH_TYPE = "SEARCH_TYPE"
        private const val SEARCH_HINT = "SEARCH_HINT"
        private const val PARENT_FOLDER_EID = "PARENT_FOLDER_EID"

        @JvmStatic
        fun getMyBasicGroupsSearchIntent(context: Context, networkEid: String): Intent =
            Intent(context, SearchActivity::class.java)
                .apply {
                    putExtra(NETWORK_EID, networkEid)
                    putExtra(SEARCH_TYPE, SearchType.MY_GROUPS)
                }

        @JvmStatic
        fun getMyBusinessUnitsSearchIntent(context: Context, networkEid: String): Intent =
            Intent(context, SearchActivity::class.java)
                .apply {
                    putExtra(NETWORK_EID, networkEid)
                    putExtra(SEARCH_TYPE, SearchType.MY_BUSINESS_UNITS)
                }

        @JvmStatic
        fun getMyDepartmentsSearchIntent(context: Context, networkEid: String): Intent =
            Intent(context, SearchActivity::class.java)
                .apply {
                    putExtra(NETWORK_EID, networkEid)
                    putExtra(SEARCH_TYPE, SearchType.MY_DEPARTMENTS)
                }
    }

    /**
     * Read from the intent in onCreate; it picks both the list fragment and the fallback hint
     * label.
     */
    private lateinit var searchType: SearchType
    /**
     * Values handed back by the Debouncer land in onActivated, which uses searchViewModel, so the
     * view model must be set before any text reaches it.
     */
    private val searchDebounce = object : Debouncer<String>() {
        override fun onActivated(data: String) {
            searchViewModel.search(data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidInjection.inject(this)
        setContentView(R.layout.activity_search_user)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, toolbar)
        searchViewModel = ViewModelProvider(this, viewModelFactory).get(SearchViewModel::class.java)
        // Without a network id no list can be built, so the activity finishes and returns before
        // any fragment is chosen.
        val networkEid = this.intent?.getStringExtra(NETWORK_EID) ?: run {
            finish()
            return
        }
        // A missing type extra falls back to USERS.
        searchType = intent?.getSerializableExtra(SEARCH_TYPE) as SearchType? ?: SearchType.USERS
        // After a configuration change the fragment manager restores the existing list fragment,
        // so a new one is added only on first creation; adding another would replace the restored
        // one and lose its state.
        if (savedInstanceState == null) {
            val listFragment = when (searchType) {
                SearchType.USERS -> UserListFragment.getNetworkUsersInstance(networkEid)
                SearchType.GROUPS -> GroupsListFragment.ofSearch(networkEid)
                // Files search is keyed by the parent folder extra rather than the network id.
                SearchType.FILES -> FilesListFragment.newInstance(intent.getStringExtra(PARENT_FOLDER_EID), true)
                SearchType.MY_GROUPS -> GroupNotificationSettingsFragment.ofSearchMyBasicGroups(networkEid)
                SearchType.MY_BUSINESS_UNITS -> GroupNotificationSettingsFragment.ofSearchMyBusinessUnits(networkEid)
                SearchType.MY_DEPARTMENTS -> GroupNotificationSettingsFragment.ofSearchMyDepartments(networkEid)
            }

            supportFragmentManager.beginTransaction()
                .replace(R.id.searchListFrameLayout, listFragment)
                .commit()
        }

        // Handles a search intent that launched the activity; later ones arrive through
        // onNewIntent.
        handleIntent(intent)
        lifecycle.addObserver(searchDebounce)
    }

    private lateinit var searchView: SearchView

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_user_menu, menu)
        NetworkColorUtils.setMenuIconsTint(menu)

        // Associate searchable configuration with the SearchView
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager

        val searchMenuItem = menu.findItem(R.id.search)
        searchView = searchMenuItem.actionView as SearchView
        // Links the view to the searchable configuration registered for this activity's component,
        // so system search can deliver ACTION_SEARCH intents back here.
        searchView.setSearchableInfo(
            searchManager
                .getSearchableInfo(componentName)
        )

        // Lets the expanded view span the full toolbar width instead of its default maximum.
        searchView.maxWidth = Int.MAX_VALUE
        // expand the search view from the beginning
        searchView.onActionViewExpanded()
        searchView.setIconifiedByDefault(true)
        searchView.isIconified = false

        // An explicit hint extra wins; otherwise the label comes from the type, e.g.
        // MY_DEPARTMENTS gives the department title, which then fills the SEARCH_IN_HINT format.
        // This local shadows the field and holds a label, not a SearchType.
        val searchType = intent.extras?.getString(SEARCH_HINT) ?: when (searchType) {
            SearchType.USERS -> getString(R.string.MENU_ITEM_PERSONS)
            SearchType.FILES -> getString(R.string.MENU_ITEM_FILES)
            SearchType.GROUPS -> getString(R.string.MENU_ITEM_GROUPS)
            SearchType.MY_GROUPS -> getString(R.string.MENU_ITEM_GROUPS)
            SearchType.MY_BUSINESS_UNITS -> getString(R.string.NOTIFICATION_TITLE_business_unit)
            SearchType.MY_DEPARTMENTS -> getString(R.string.NOTIFICATION_TITLE_department)
        }
        searchView.queryHint = getString(R.string.SEARCH_IN_HINT, searchType)

        // reduce the space between the magnifier glass and the query hint.
        val searchEditText = searchView.findViewById<LinearLayout>(R.id.search_edit_frame)
        val params = searchEditText.layoutParams as LinearLayout.LayoutParams
        params.leftMargin = 0

        // Both callbacks return true to mark the event handled.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Submitting searches immediately, without going through the debouncer.
            override fun onQueryTextSubmit(query: String?): Boolean = true.also {
                searchViewModel.search(query)
            }

            // Changes go to the debouncer rather than straight to the view model; when it fires,
            // onActivated runs the search.
            override fun onQueryTextChange(newText: String?): Boolean = true.also {
                searchDebounce.debounce(newText.toString())
            }
        })

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            android.R.id.home -> {
                // Hide keyboard when search view is closed because of back button tap.
                UiUtils.hideSoftKeyboard(this)
                // Up closes this screen instead of navigating to a parent activity.
                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }

    /**
     * A search intent delivered to the running activity updates the query text.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onBackPressed() {
        // Hide keyboard when search view is closed because of navigation bar back tap.
        UiUtils.hideSoftKeyboard(this)
        super.onBackPressed()
    }

    private fun handleIntent(intent: Intent) {
        // Only ACTION_SEARCH intents carry a query; intents from the builders have no action, so
        // they pass through unchanged.
        if (Intent.ACTION_SEARCH == intent.action) {
            val query = intent.getStringExtra(SearchManager.QUERY)
            // Passing false sets the text without submitting it.
            searchView.setQuery(query, false)
        }
    }

    /**
     * Stored in the intent as a Serializable, which every Kotlin enum is, and read back with
     * getSerializableExtra.
     */
    enum class SearchType {
        USERS,
        GROUPS,
        FILES,
        MY_GROUPS,
        MY_BUSINESS_UNITS,
        MY_DEPARTMENTS,
    }
}
