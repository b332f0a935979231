/*
 * Lets the user pick users of one network and returns their eids to the caller as an activity
 * result. Callers build the launch intent with one of three newIntent factories (typed arguments,
 * a React Native map or a JSON object), and the activity reads those extras lazily.
 * SelectUsersViewModel owns the selection and list state. The activity forwards search, paging and
 * toggle events to it and draws each emitted SelectUsersState into a horizontal strip of selected
 * users and a vertical list of all users. The Done item, or the first pick in single-select mode,
 * returns the chosen eids if enough are selected.
 */
package com.vallelix.ui.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.AutoTransition
import androidx.transition.Transition
import androidx.transition.TransitionManager
import com.facebook.react.bridge.ReadableMap
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.controller.adapter.UserListAdapter
import com.vallelix.controller.adapter.delegates.UserAdapterDelegate
import com.vallelix.controller.reactnative.ReactActivityManager
import com.vallelix.controller.web_app.VallelixAppApiBridge
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.emptyToNull
import com.vallelix.extensions.setVisible
import com.vallelix.ui.CommonDiffUtilCallback
import com.vallelix.ui.models.UserUiModel
import com.vallelix.ui.view.Debouncer
import com.vallelix.util.LoadMoreListener
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.UiUtils
import com.vallelix.util.unsafeLazy
import com.vallelix.viewmodel.selectusers.SelectUsersState
import com.vallelix.viewmodel.selectusers.SelectUsersViewModel
import dagger.android.AndroidInjection
import javax.inject.Inject
import nl.vallelix.socrates.R
import nl.vallelix.vallelix.R as AppR
import org.json.JSONObject

class SelectUsersActivity : AppCompatActivity(), Observer<SelectUsersState> {

    companion object {

        /**
         * These keys are shared by the factories, the lazy readers below and the result intent, so
         * renaming one must stay consistent across all three.
         */
        private const val EXTRA_NETWORK_EID = "NETWORK_EID"
        private const val EXTRA_FILTERED_USERS_EIDS = "FILTERED_USERS_EIDS"
        private const val EXTRA_NUM_REQUIRED_USERS = "NUM_REQUIRED_USERS"
        private const val EXTRA_SELECT_MULTIPLE = "SELECT_MULTIPLE"
        private const val EXTRA_SEARCH_HINT = "SEARCH_HINT"
        private const val EXTRA_TITLE = "TITLE"
        /**
         * Used twice: as the input extra carrying pre-selected users and as the key under which
         * collectResultAndFinish returns the final selection.
         */
        private const val EXTRA_SELECTED_USERS_EIDS = "SELECTED_USERS_EIDS"

        /**
         * Always writes every extra. A null title or hint is stored as a null extra, so the
         * readers return null and onCreate falls back to its default strings. The collections are
         * copied into ArrayLists so they can be placed in the intent.
         */
        fun newIntent(
            context: Context,
            networkEid: String,
            filteredIds: Collection<String> = emptyList(),
            selectedEids: Collection<String> = emptyList(),
            numRequiredUsers: Int = 1,
            title: String? = null,
            searchHint: String? = null,
            selectMultiple: Boolean = true
        ) =
            Intent(context, SelectUsersActivity::class.java)
                .putExtra(EXTRA_NETWORK_EID, networkEid)
                .putExtra(EXTRA_FILTERED_USERS_EIDS, ArrayList(filteredIds))
                .putExtra(EXTRA_SELECTED_USERS_EIDS, ArrayList(selectedEids))
                .putExtra(EXTRA_NUM_REQUIRED_USERS, numRequiredUsers)
                .putExtra(EXTRA_SELECT_MULTIPLE, selectMultiple)
                .putExtra(EXTRA_SEARCH_HINT, searchHint)
                .putExtra(EXTRA_TITLE, title)

        /**
         * Writes an extra only when its key exists in the map. Missing keys leave the extra
         * absent, so the readers fall back to 1 required user, multi-select, empty lists and the
         * default title. No search hint is read from this source.
         */
        fun newIntent(context: Context, networkEid: String, reactParams: ReadableMap) =
            Intent(context, SelectUsersActivity::class.java).apply {
                putExtra(EXTRA_NETWORK_EID, networkEid)
                if (reactParams.hasKey("excludedUserIds")) {
                    putExtra(
                        EXTRA_FILTERED_USERS_EIDS,
                        ReactActivityManager.readableArrayToStringList(
                            reactParams.getArray("excludedUserIds")
                        )
                    )
                }
                if (reactParams.hasKey("numRequiredUsers")) {
                    putExtra(EXTRA_NUM_REQUIRED_USERS, reactParams.getInt("numRequiredUsers"))
                }
                if (reactParams.hasKey("selectMultiple")) {
                    putExtra(EXTRA_SELECT_MULTIPLE, reactParams.getBoolean("selectMultiple"))
                }
                if (reactParams.hasKey("selectedUserIds")) {
                    putExtra(
                        EXTRA_SELECTED_USERS_EIDS,
                        ReactActivityManager.readableArrayToStringList(reactParams.getArray("selectedUserIds"))
                    )
                }
                if (reactParams.hasKey("title")) {
                    putExtra(EXTRA_TITLE, reactParams.getString("title"))
                }
            }

        /**
         * Mirrors the React Native factory key by key for a JSON payload. JSONObject getters throw
         * JSONException when a present value cannot be converted to the requested type.
         */
        fun newIntent(context: Context, networkEid: String, jsonObject: JSONObject) =
            Intent(context, SelectUsersActivity::class.java).apply {
                putExtra(EXTRA_NETWORK_EID, networkEid)
                if (jsonObject.has("excludedUserIds")) {
                    putExtra(
                        EXTRA_FILTERED_USERS_EIDS,
                        VallelixAppApiBridge.getStringListFromJsonArray(jsonObject.getJSONArray("excludedUserIds"))
                    )
                }
                if (jsonObject.has("numRequiredUsers")) {
                    putExtra(EXTRA_NUM_REQUIRED_USERS, jsonObject.getInt("numRequiredUsers"))
                }
                if (jsonObject.has("selectMultiple")) {
                    putExtra(EXTRA_SELECT_MULTIPLE, jsonObject.getBoolean("selectMultiple"))
                }
                if (jsonObject.has("selectedUserIds")) {
                    putExtra(
                        EXTRA_SELECTED_USERS_EIDS,
                        VallelixAppApiBridge.getStringListFromJsonArray(
                            jsonObject.getJSONArray("selectedUserIds")
                        )
                    )
                }
                if (jsonObject.has("title")) {
                    putExtra(EXTRA_TITLE, jsonObject.getString("title"))
                }
            }
    }

    @Inject lateinit var viewModelFactory: ViewModelProvider.Factory
    /**
     * Required extra: every factory writes it, and the cast throws if it is absent.
     */
    private val networkEid by unsafeLazy { intent.getStringExtra(EXTRA_NETWORK_EID) as String }
    private val numRequiredUsers by unsafeLazy { intent.getIntExtra(EXTRA_NUM_REQUIRED_USERS, 1) }
    private val titleText by unsafeLazy { intent.getStringExtra(EXTRA_TITLE) }
    private val searchHint by unsafeLazy { intent.getStringExtra(EXTRA_SEARCH_HINT) }
    private val selectMultiple by unsafeLazy { intent.getBooleanExtra(EXTRA_SELECT_MULTIPLE, true) }
    /**
     * Users excluded from the list. An absent extra becomes an empty list, so the view model
     * always gets a non-null collection.
     */
    private val filteredEids by unsafeLazy {
        intent.extras?.getStringArrayList(EXTRA_FILTERED_USERS_EIDS) ?: emptyList<String>()
    }
    private val preSelectedEids by unsafeLazy {
        intent.extras?.getStringArrayList(EXTRA_SELECTED_USERS_EIDS) ?: emptyList<String>()
    }

    private var searchView: SearchView? = null
    private lateinit var viewModel: SelectUsersViewModel

    private val selectedUsersAdapter = DelegatableAdapter()
    private val allUsersAdapter = DelegatableAdapter()
    /**
     * Waits 400 ms after the last keystroke. It then stores the query as normalised by
     * emptyToNull, so later loadMore calls page the same search, and reloads the list for that
     * query with the excluded eids.
     */
    private val searchDebounce = object : Debouncer<String>(400) {
        override fun onActivated(query: String) {
            searchQuery = query.emptyToNull()
            viewModel.loadData(networkEid, searchQuery, filteredEids)
        }
    }
    /**
     * Paging requests reuse the current searchQuery so further pages match the results already
     * shown.
     */
    private val loadMoreListener = LoadMoreListener(allUsersAdapter) {
        viewModel.loadMore(networkEid, searchQuery)
    }

    /**
     * Written only by the debouncer and read by both the reload and load-more paths.
     */
    private var searchQuery: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection must come before ViewModelProvider uses viewModelFactory, otherwise the
        // lateinit field throws.
        AndroidInjection.inject(this)
        setContentView(R.layout.activity_select_users)
        val toolbar = findViewById<Toolbar>(AppR.id.toolbar)
        toolbar.title = titleText ?: getString(R.string.SELECT_USERS_TITLE)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, toolbar)
        NetworkColorUtils.setDefaultProgressBarColor(findViewById<ProgressBar>(AppR.id.horizontalProgressBar))

        findViewById<RecyclerView>(AppR.id.selectedUsersRecycler).run {
            adapter = selectedUsersAdapter
            layoutManager = LinearLayoutManager(this@SelectUsersActivity, RecyclerView.HORIZONTAL, false)
        }
        findViewById<RecyclerView>(AppR.id.allUsersRecycler).run {
            adapter = allUsersAdapter
            layoutManager = LinearLayoutManager(this@SelectUsersActivity, RecyclerView.VERTICAL, false)
        }

        // Tapping a row in the full list and removing a chip from the strip both call
        // toggleSelection. A user therefore moves between the two lists only through the next
        // emitted state, never by direct adapter edits.
        allUsersAdapter.addDelegate(
            UserAdapterDelegate(
                UserListAdapter.ItemType.USERS,
                onClick = { viewModel.toggleSelection(it) }
            )
        )
        selectedUsersAdapter.addDelegate(
            UserAdapterDelegate(
                UserListAdapter.ItemType.SELECTED,
                onRemove = { viewModel.toggleSelection(it) }
            )
        )

        // The observer is attached before init, so the state produced by init with the
        // pre-selected eids reaches onChanged.
        viewModel = ViewModelProvider(this, viewModelFactory).get(SelectUsersViewModel::class.java)
        viewModel.observeUiState(this, this)
        viewModel.init(networkEid, filteredEids, preSelectedEids)

        // Added after viewModel is assigned because the listener's callback dereferences
        // viewModel.
        findViewById<RecyclerView>(AppR.id.allUsersRecycler).addOnScrollListener(loadMoreListener)

        lifecycle.addObserver(searchDebounce)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_add_participants, menu)
        NetworkColorUtils.setMenuIconsTint(menu)
        val searchMenuItem = menu.findItem(R.id.search)
        searchView = searchMenuItem.actionView as SearchView
        searchView?.run {
            // Lets the expanded search field take the full toolbar width instead of the platform's
            // default cap.
            maxWidth = Integer.MAX_VALUE
            setIconifiedByDefault(true)
            queryHint = searchHint ?: getString(R.string.SEARCH_IN_HINT, getString(R.string.MENU_ITEM_PERSONS))
            (findViewById<LinearLayout>(R.id.search_edit_frame).layoutParams as LinearLayout.LayoutParams).leftMargin = 0
            setOnQueryTextListener(
                object : SearchView.OnQueryTextListener {
                    // A submit also goes through the debouncer, so it does not skip the 400 ms
                    // delay and cannot issue a second immediate load.
                    override fun onQueryTextSubmit(query: String?): Boolean {
                        searchDebounce.debounce(query)
                        return true
                    }

                    override fun onQueryTextChange(newText: String?): Boolean {
                        searchDebounce.debounce(newText)
                        return true
                    }
                }
            )
        }
        return true
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            // Finishes without setResult, so the caller receives the platform's default
            // RESULT_CANCELED.
            android.R.id.home -> {
                UiUtils.hideSoftKeyboard(this)
                finish()
                true
            }
            R.id.done -> {
                collectResultAndFinish()
                true
            }
            else -> super.onOptionsItemSelected(menuItem)
        }
    }

    /**
     * Renders one state. The layout transition animates visibility changes such as showing the
     * strip or progress bar, while excluding recycler children so their item animations are not
     * disturbed.
     */
    override fun onChanged(state: SelectUsersState?) {
        state?.run {
            val animSet: Transition = AutoTransition()
            animSet.excludeChildren(R.id.allUsersRecycler, true)
            animSet.excludeChildren(R.id.selectedUsersRecycler, true)
            TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(AppR.id.rootView), animSet)

            // Keeps the scroll listener in step with the view model so it does not request a page
            // while loading or after the last page.
            loadMoreListener.isLoading = isLoading
            loadMoreListener.hasMore = hasMore

            // Each adapter is diffed against its current items so only changed rows are rebound.
            selectedUsersAdapter.setItemsWithDiffs(
                selectedUsers,
                CommonDiffUtilCallback(selectedUsersAdapter.items, selectedUsers)
            )
            allUsersAdapter.setItemsWithDiffs(allUsers, CommonDiffUtilCallback(allUsersAdapter.items, allUsers))
            findViewById<Group>(AppR.id.selectedUsersViews).setVisible(selectedUsers.isNotEmpty())
            findViewById<FrameLayout>(AppR.id.horizontalProgressBarContainer).setVisible(isLoading)
            // The error, checkLoadMore and selectionAdded values are acted on only when get
            // returns non-null for this observer.
            error.get(this)?.let { ErrorHandler.handleError(this@SelectUsersActivity, it) }
            // Triggers the listener manually, for cases where a loaded page is too short to scroll
            // and no scroll event would otherwise fire.
            checkLoadMore.get(this)?.run {
                loadMoreListener.trigger(findViewById<RecyclerView>(AppR.id.allUsersRecycler))
            }
            // After a pick, this clears and collapses the search and scrolls the strip to its last
            // item, where the new user appears.
            selectionAdded.get(this)?.run {
                searchView?.setQuery(null, false)
                searchView?.isIconified = true
                findViewById<RecyclerView>(AppR.id.selectedUsersRecycler).scrollToPosition(selectedUsers.size - 1)
            }
            // In single-selection mode the first pick completes the selection
            if (!selectMultiple && selectedUsers.size == 1) {
                // Runs after the adapters are updated above, because collectResultAndFinish reads
                // selectedUsersAdapter.items. For example, with selectMultiple false and one user
                // tapped, selectedUsers.size is 1 and the activity finishes at once.
                collectResultAndFinish()
            }
        }
    }

    private fun collectResultAndFinish() {
        // Uses the adapter's current items as the source of truth. Each item is cast to
        // UserUiModel, the type the selected-strip delegate displays.
        val selectedEids = selectedUsersAdapter.items.map { (it as UserUiModel).eid }
        // Example: with numRequiredUsers 2 and one user selected, a plural toast built for 2 is
        // shown and the activity stays open. With numRequiredUsers 0, an empty selection is
        // returned as RESULT_OK.
        if (selectedEids.size < numRequiredUsers) {
            val message = resources.getQuantityString(
                R.plurals.ERROR_NOT_ENOUGH_USERS_SELECTED,
                numRequiredUsers,
                numRequiredUsers
            )
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        } else {
            val intent = Intent().putStringArrayListExtra(EXTRA_SELECTED_USERS_EIDS, ArrayList(selectedEids))
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }
}
