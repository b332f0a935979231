/*
 * Runs global search: on a fresh start it adds the results fragment, and the toolbar SearchView
 * feeds text into the shared results view model. Typed text goes through a debouncer, while
 * submitted text goes straight in. The activity observes the view model's state and passes any
 * navigation target, with the network id, to the navigation handler. The typed query is saved in
 * the state bundle and put back into the SearchView when the options menu is built again.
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
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.vallelix.ui.globalsearch.results.GlobalSearchResultsFragment
import com.vallelix.ui.globalsearch.results.GlobalSearchResultsState
import com.vallelix.ui.globalsearch.results.GlobalSearchResultsViewModel
import com.vallelix.ui.view.Debouncer
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.usecase.kvi.Event
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.SharedStorageUtils
import com.vallelix.util.UiUtils
import dagger.android.AndroidInjection
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_global_search.toolbar
import nl.vallelix.socrates.R

class GlobalSearchActivity :
    AppCompatActivity(R.layout.activity_global_search),
    Observer<GlobalSearchResultsState> {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var analyticsWrapper: AnalyticsWrapper

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    @Inject
    lateinit var searchNavigationHandler: SearchNavigationHandler

    private lateinit var globalSearchResultsViewModel: GlobalSearchResultsViewModel
    private lateinit var searchView: SearchView

    /**
     * Set from shared storage in onCreate; the !! there throws if storage holds no id.
     */
    private lateinit var networkEid: String

    /**
     * Read back in onRestoreInstanceState and applied in onCreateOptionsMenu, where the SearchView
     * is created.
     */
    private var restoredQuery: String? = null

    /**
     * Typed text reaches the view model only through Debouncer. Non-empty text changes the query,
     * but an emptied box submits null, so deleting the last character resets the search instead of
     * querying an empty string.
     */
    private val queryDebouncer: Debouncer<String> = Debouncer { query ->
        if (query.isNotEmpty()) {
            globalSearchResultsViewModel.changeQuery(query)
        } else {
            globalSearchResultsViewModel.submitQuery(null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes before super.onCreate so the injected fields are set before restored
        // fragments are recreated.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        networkEid = sharedStorageUtils.networkEid!!
        globalSearchResultsViewModel =
            ViewModelProvider(this, viewModelFactory).get(GlobalSearchResultsViewModel::class.java)
        // Only a fresh start resets the query and adds the fragment. After recreation, the
        // fragment manager restores the existing fragment and the view model keeps its state, so
        // repeating this would add a second fragment and clear results.
        if (savedInstanceState == null) {
            globalSearchResultsViewModel.submitQuery(null)
            val resultsFragment = GlobalSearchResultsFragment.newInstance()
            supportFragmentManager.beginTransaction()
                .replace(R.id.globalSearchFrameLayout, resultsFragment)
                .commit()
        }
        handleIntent(intent)
        // The activity passes itself as both owner and observer, so its onChanged receives the
        // state.
        globalSearchResultsViewModel.observeUiState(this, this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_global_search, menu)
        NetworkColorUtils.setMenuIconsTint(menu)

        val searchItem = menu.findItem(R.id.search)
        searchView = searchItem.actionView as SearchView

        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        // Int.MAX_VALUE lets the SearchView grow to the full toolbar width.
        searchView.maxWidth = Int.MAX_VALUE
        // Expanding the SearchView and turning off iconified mode opens the field at once, with no
        // tap on the icon.
        searchView.onActionViewExpanded()
        searchView.setIconifiedByDefault(true)
        searchView.isIconified = false
        searchView.imeOptions = EditorInfo.IME_ACTION_SEARCH
        searchView.queryHint = getString(R.string.SEARCH_PLACEHOLDER)

        // Removes the left margin on the SearchView's inner edit frame.
        val params = searchView.findViewById<LinearLayout>(R.id.search_edit_frame)
            .layoutParams as LinearLayout.LayoutParams
        params.leftMargin = 0

        // Puts the restored text back without submitting it; if that text is not blank, results
        // are requested directly and the keyboard is hidden.
        searchView.setQuery(restoredQuery, false)
        if (!restoredQuery.isNullOrBlank()) {
            UiUtils.hideSoftKeyboard(this, searchView)
            globalSearchResultsViewModel.submitQuery(restoredQuery)
        }
        // The listener is attached after setQuery, so restoring text does not trigger
        // onQueryTextChange and the debouncer.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(s: String?): Boolean {
                // A null query is logged as an empty string.
                analyticsWrapper.logEvent(Event.SimpleEvent("Execute search", mapOf("Query keywords" to (s ?: ""))))
                globalSearchResultsViewModel.submitQuery(s)
                UiUtils.hideSoftKeyboard(this@GlobalSearchActivity)
                return true
            }

            override fun onQueryTextChange(s: String?): Boolean {
                // Null counts as empty, which the debouncer turns into submitQuery(null).
                queryDebouncer.debounce(s ?: "")
                return true
            }
        })
        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved under the key that onRestoreInstanceState reads.
        outState.putString("search_key", searchView.query.toString())
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        restoredQuery = savedInstanceState.getString("search_key")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest search intent.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onBackPressed() {
        UiUtils.hideSoftKeyboard(this)
        super.onBackPressed()
    }

    override fun onChanged(state: GlobalSearchResultsState?) {
        state ?: return

        // A navigation target, if navigateTo gives one for this state, is passed on with the
        // network id.
        state.navigateTo.get(state)?.let {
            searchNavigationHandler.handleNavigation(it, networkEid, this)
        }
    }

    private fun handleIntent(intent: Intent) {
        if (Intent.ACTION_SEARCH == intent.action) {
            val query = intent.getStringExtra(SearchManager.QUERY)
            // With the listener attached, submitting through setQuery goes through
            // onQueryTextSubmit, so an external query is logged and submitted like a typed one.
            searchView.setQuery(query, true)
            UiUtils.hideSoftKeyboard(this)
        }
    }

    companion object {
        private val TAG = GlobalSearchActivity::class.java.simpleName

        /**
         * The intent has no extras, so the activity opens with no query.
         */
        @JvmStatic
        fun getIntent(context: Context) = Intent(context, GlobalSearchActivity::class.java)
    }
}
