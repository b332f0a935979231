/*
 * Shows drilldown search results for one SearchItemType. onCreate reads the type and the first
 * query from the launch intent, gets a GlobalSearchDrilldownViewModel, and on first creation
 * submits that query and adds the drilldown fragment. The toolbar SearchView built in
 * onCreateOptionsMenu sends submitted or cleared text to the same view model, and ACTION_SEARCH
 * intents are replayed through that SearchView. The activity observes the view model's state and
 * passes any navigation target to SearchNavigationHandler together with the stored network id.
 */
package com.vallelix.ui.globalsearch

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.vallelix.ui.globalsearch.drilldown.GlobalSearchDrilldownFragment
import com.vallelix.ui.globalsearch.drilldown.GlobalSearchDrilldownState
import com.vallelix.ui.globalsearch.drilldown.GlobalSearchDrilldownViewModel
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.usecase.kvi.Event
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.SharedStorageUtils
import com.vallelix.util.UiUtils
import dagger.android.AndroidInjection
import javax.inject.Inject
import nl.vallelix.socrates.R

class GlobalSearchDetailActivity : AppCompatActivity(R.layout.activity_global_search), Observer<GlobalSearchDrilldownState> {

    @Inject lateinit var viewModelFactory: ViewModelProvider.Factory
    @Inject lateinit var sharedStorageUtils: SharedStorageUtils
    @Inject lateinit var searchNavigationHandler: SearchNavigationHandler
    @Inject lateinit var analyticsWrapper: AnalyticsWrapper

    private lateinit var globalSearchDrilldownViewModel: GlobalSearchDrilldownViewModel

    private lateinit var searchView: SearchView

    private lateinit var searchItemType: SearchItemUiModel.SearchItemType
    private var restoredQuery: String? = null
    private lateinit var networkEid: String

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate because the lateinit fields are read later in this
        // method.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)

        val toolbar: Toolbar = findViewById(nl.vallelix.vallelix.R.id.toolbar)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        NetworkColorUtils.updateToolbarAndStatusBarColors(this, toolbar)

        toolbar.setNavigationOnClickListener { onBackPressed() }

        // The !! makes the activity throw at creation when no network id is stored, so observers
        // later can rely on networkEid.
        networkEid = sharedStorageUtils.getNetworkEid()!!

        // This cast throws if the extra is missing, so launches must go through getIntent, which
        // always sets it.
        searchItemType = intent.getSerializableExtra(SEARCH_TYPE) as SearchItemUiModel.SearchItemType
        restoredQuery = intent.getStringExtra(SEARCH_QUERY)

        globalSearchDrilldownViewModel = ViewModelProvider(this, viewModelFactory).get(GlobalSearchDrilldownViewModel::class.java)

        // Only done on a fresh start: after recreation the fragment manager restores the fragment
        // and the view model keeps its state, so repeating this would add a duplicate fragment and
        // re-run the query.
        if (savedInstanceState == null) {
            globalSearchDrilldownViewModel.submitQuery(restoredQuery)

            val fragment = GlobalSearchDrilldownFragment.newInstance(searchItemType)
            val fragmentManager = supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            transaction.replace(R.id.globalSearchFrameLayout, fragment)
            transaction.commit()
        }

        handleIntent(intent)

        // The activity acts as both lifecycle owner and observer, so updates stop once it is
        // destroyed.
        globalSearchDrilldownViewModel.observeUiState(this, this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_global_search, menu)

        NetworkColorUtils.setMenuIconsTint(menu)

        val searchItem = menu.findItem(R.id.search)

        searchView = searchItem.actionView as SearchView
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))

        // RESTRICT THE SIZE OF SearchView
        searchView.maxWidth = Integer.MAX_VALUE
        // Expanding and de-iconifying shows the search field open at once rather than as an icon.
        searchView.onActionViewExpanded()
        searchView.setIconifiedByDefault(true)
        searchView.isIconified = false

        searchView.imeOptions = EditorInfo.IME_ACTION_SEARCH
        searchView.queryHint = getString(R.string.SEARCH_PLACEHOLDER)

        // REMOVE THE EXTRA LEFT MARGIN FROM THE SearchView
        val layoutParams = searchView.findViewById<LinearLayout>(R.id.search_edit_frame).layoutParams as LinearLayout.LayoutParams
        layoutParams.leftMargin = 0

        // Passing false does not submit, and the listener is not attached yet, so neither callback
        // fires; a non-blank query is therefore submitted by hand below.
        searchView.setQuery(restoredQuery, false)
        if (!restoredQuery.isNullOrBlank()) {
            globalSearchDrilldownViewModel.submitQuery(restoredQuery)
            UiUtils.hideSoftKeyboard(this, searchView)
        }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // A null query is logged with an empty keyword string.
                analyticsWrapper.logEvent(Event.SimpleEvent(
                    "Execute search",
                    mapOf("Query keywords" to (query ?: ""))
                ))

                globalSearchDrilldownViewModel.submitQuery(query)

                UiUtils.hideSoftKeyboard(this@GlobalSearchDetailActivity)

                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Returning false for non-blank text leaves handling to the SearchView; nothing is
                // queried per keystroke, only on submit or on clearing.
                return if (newText.isNullOrBlank()) {
                    // this is here to make sure the typeahead search results sections won't be displayed in case of empty string query.
                    globalSearchDrilldownViewModel.submitQuery(null)
                    true
                } else {
                    false
                }
            }
        })

        return true
    }

    /**
     * Only the SearchView text is saved; onRestoreInstanceState reads it back into restoredQuery.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        // save the last text entered
        savedInstanceState.putString(SEARCH_KEY, searchView.query.toString())

        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        // onCreateOptionsMenu puts this value back into the SearchView when the menu is built.
        restoredQuery = savedInstanceState.getString(SEARCH_KEY)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // setIntent makes later reads of intent return this intent instead of the one that first
        // started the activity.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onBackPressed() {
        UiUtils.hideSoftKeyboard(this)
        super.onBackPressed()
    }

    private fun handleIntent(intent: Intent) {
        if (Intent.ACTION_SEARCH == intent.action) {
            val query = intent.getStringExtra(SearchManager.QUERY)

            // Submitting with true calls onQueryTextSubmit, so intent-driven searches are logged
            // and sent to the view model the same way as typed ones.
            searchView.setQuery(query, true)
            UiUtils.hideSoftKeyboard(this@GlobalSearchDetailActivity)
        }
    }

    override fun onChanged(value: GlobalSearchDrilldownState?) {
        // Null states are ignored; a state triggers navigation only when its navigation value is
        // non-null.
        if (value == null) return

        // Navigate to the required screen if "effect" requires us to do so.
        val navigation = value.navigateTo.get(value)
        if (navigation != null) {
            searchNavigationHandler.handleNavigation(navigation, networkEid, this)
        }
    }

    companion object {
        private val TAG = GlobalSearchDetailActivity::class.java.simpleName

        private const val SEARCH_TYPE = "searchType"
        /**
         * SEARCH_TYPE and SEARCH_QUERY are intent extras, while SEARCH_KEY is only used in the
         * saved-state bundle.
         */
        private const val SEARCH_QUERY = "searchQuery"
        private const val SEARCH_KEY = "search_key"

        @JvmStatic
        fun getIntent(context: Context, type: SearchItemUiModel.SearchItemType, query: String): Intent =
            Intent(context, GlobalSearchDetailActivity::class.java)
                .putExtra(SEARCH_TYPE, type)
                .putExtra(SEARCH_QUERY, query)
    }
}
