/*
 * Shows a paged, searchable list of one network's groups of a single collection type, with a
 * header row and per-group rows whose notification switches call
 * GroupNotificationSettingsViewModel. onViewCreated wires the adapter, the paging scroll listener
 * and the RecyclerView, then observes the view model, whose state drives the title, the diffed
 * list, errors, the paging flags and the progress bar. Search terms arrive from the
 * activity-scoped SearchViewModel and pass through a 400 ms debouncer before reloading with the
 * query. A cleared search reloads at once without a query. The companion factories set networkEid
 * and groupsType, which every load call reads.
 */
package com.vallelix.ui.fragments.settings.notification.group

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.getColorCompat
import com.vallelix.extensions.setVisible
import com.vallelix.model.domain.GroupsCollectionType
import com.vallelix.ui.DividerItemDecoration
import com.vallelix.ui.activities.GroupActivity
import com.vallelix.ui.activities.settings.notification.TitleListener
import com.vallelix.ui.state.UiState
import com.vallelix.ui.state.search.SearchUiState
import com.vallelix.ui.view.Debouncer
import com.vallelix.util.LoadMoreListener
import com.vallelix.util.argument
import com.vallelix.viewmodel.search.SearchViewModel

import dagger.android.support.AndroidSupportInjection

import javax.inject.Inject

import nl.vallelix.vallelix.R

class GroupNotificationSettingsFragment : Fragment() {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    private lateinit var viewModel: GroupNotificationSettingsViewModel
    private lateinit var loadMoreListener: LoadMoreListener
    private lateinit var settingsAdapter: DelegatableAdapter
    private var networkEid: String by argument()
    private var groupsType: GroupsCollectionType by argument()
    /**
     * Each new term restarts the 400 ms wait, so typing "abc" quickly ends in one load with "abc".
     * The stored term is reused by later page loads. A null value is stored as an empty string.
     */
    private val searchDebouncer = object : Debouncer<String>(400L) {
        override fun onActivated(value: String?) {
            searchQuery = value ?: ""
            viewModel.loadGroups(networkEid, groupsType, searchQuery)
        }
    }
    /**
     * Holds the search term now in force. The debouncer and the cleared-search branch write it,
     * and the load-more callback reads it.
     */
    private var searchQuery: String = ""
    private var titleListener: TitleListener? = null

    override fun onAttach(context: Context) {
        // Injection runs before anything else so viewModelFactory is set by the time onViewCreated
        // builds the view models.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
        // The host is cast with as?, so a host that does not implement TitleListener leaves this
        // null and showTitle does nothing.
        this.titleListener = context as? TitleListener
    }

    override fun onDetach() {
        this.titleListener = null
        super.onDetach()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(nl.vallelix.socrates.R.layout.fragment_group_notification_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        settingsAdapter = DelegatableAdapter().apply {
            // The header row switches notifications for the whole collection type, using the type
            // carried by the clicked model rather than groupsType.
            addDelegate(
                GroupNotificationHeaderDelegate {
                    viewModel.configureNotification(
                        networkEid,
                        it.groupCollectionType,
                        it.notificationStatus
                    )
                }
            )
            // The first lambda sets one group's notification status and also passes groupsType.
            // The second opens the group's screen when the row is clicked.
            addDelegate(
                GroupNotificationSettingDelegate(
                    { viewModel.configureNotification(networkEid, it.groupEid, it.notificationStatus, groupsType) },
                    ::onGroupClicked
                )
            )
        }

        // The current item count is the offset, so with 20 rows shown the next request starts at
        // 20 and keeps the active search term.
        loadMoreListener = LoadMoreListener(settingsAdapter) {
            viewModel.loadMore(networkEid, groupsType, settingsAdapter.items.size, searchQuery)
        }

        requireView().findViewById<RecyclerView>(R.id.groupNotificationSettingsList).apply {
            layoutManager = LinearLayoutManager(requireContext())
            itemAnimator = DefaultItemAnimator()
            setHasFixedSize(true)
            adapter = settingsAdapter
            addItemDecoration(
                DividerItemDecoration(this.context, nl.vallelix.socrates.R.id.groupNotificationName).apply {
                    divider?.setTint(requireContext().getColorCompat(nl.vallelix.socrates.R.color.grey_600))
                }
            )
            addOnScrollListener(loadMoreListener)
        }

        // The view model is assigned only after the delegates and listeners that capture it. This
        // works because their lambdas read the field only when they fire, and that happens after
        // this line.
        viewModel = ViewModelProvider(this, viewModelFactory)[GroupNotificationSettingsViewModel::class.java]
        viewModel.observeUiState(viewLifecycleOwner) { newState ->
            newState.title.let { showTitle(it) }
            newState.items.let { showList(it) }
            // Whatever this yields goes to showError, which ignores null.
            newState.error.get(newState).let { showError(it) }
            // These two flags tell the scroll listener whether another page exists and whether a
            // request is already running.
            loadMoreListener.hasMore = !newState.isLastPage
            loadMoreListener.isLoading = newState.isLoading
            showLoading(newState.isLoading)
        }
        // The initial load starts after the observer is registered, so the observer receives the
        // state it produces.
        viewModel.initGroups(networkEid, groupsType)
        // listen for group search
        ViewModelProvider(requireActivity(), viewModelFactory)[SearchViewModel::class.java].observeUiState(viewLifecycleOwner) { state ->
            handleSearchState(state)
        }
    }

    private fun handleSearchState(state: UiState) {
        // The SearchViewModel stream may carry other UiState types. Those are ignored here.
        if (state !is SearchUiState) {
            return
        }
        when (state) {
            SearchUiState.ClearedSearch -> {
                // Clearing the search reloads the unfiltered collection immediately, without
                // waiting for the debouncer, and drops any pending term; later pages use no query.
                searchDebouncer.cancel()
                searchQuery = ""
                viewModel.loadGroups(networkEid, groupsType)
            }
            is SearchUiState.Search -> {
                searchDebouncer.debounce(state.searchTerm)
            }
            else -> Unit
        }
    }

    private fun showLoading(isLoading: Boolean) {
        requireView().findViewById<LinearLayout>(nl.vallelix.vallelix.R.id.horizontalProgressBarLayout).setVisible(isLoading)
    }

    private fun showTitle(title: String?) {
        titleListener?.updateTitle(title)
    }

    /**
     * The cast assumes every adapter item is a GroupNotificationUiModel. The old list is read
     * before replacement so the diff callback can compare old and new rows.
     */
    private fun showList(newList: List<GroupNotificationUiModel>) {
        @Suppress("UNCHECKED_CAST")
        val oldItems = settingsAdapter.items as List<GroupNotificationUiModel>
        settingsAdapter.setItemsWithDiffs(
            data = newList,
            diffCallback = GroupNotificationSettingsDiffCallback(oldItems, newList)
        )
        // Any delivered list hides the initial loading layout. An empty list then shows the empty
        // layout in place of the RecyclerView.
        requireView().findViewById<LinearLayout>(R.id.groupNotificationSettingsLoadingLayout).setVisible(false)
        requireView().findViewById<LinearLayout>(R.id.groupNotificationSettingsEmptyLayout).setVisible(newList.isNullOrEmpty())
        requireView().findViewById<RecyclerView>(R.id.groupNotificationSettingsList).setVisible(!newList.isNullOrEmpty())
    }

    private fun showError(error: Throwable?) {
        // Only non-null errors reach ErrorHandler, so states without an error leave the screen as
        // it is.
        error?.let {
            ErrorHandler.handleError(requireActivity(), it)
        }
    }

    private fun onGroupClicked(model: GroupNotificationUiModel.GroupNotificationItemUiModel) {
        startActivity(GroupActivity.getStartIntent(context, networkEid, model.groupEid))
    }

    companion object {

        /**
         * The first three factories create the structured collections. The three marked for
         * SearchResults create the matching search variants. Each factory fixes groupsType for the
         * fragment's whole life.
         */
        fun ofMyDepartments(networkEid: String) = GroupNotificationSettingsFragment().apply {
            this.networkEid = networkEid
            this.groupsType = GroupsCollectionType.MY_DEPARTMENTS_STRUCTURED
        }

        fun ofMyBusinessUnits(networkEid: String) = GroupNotificationSettingsFragment().apply {
            this.networkEid = networkEid
            this.groupsType = GroupsCollectionType.MY_BUSINESS_UNITS_STRUCTURED
        }

        fun ofMyBasicGroups(networkEid: String) = GroupNotificationSettingsFragment().apply {
            this.networkEid = networkEid
            this.groupsType = GroupsCollectionType.MY_BASIC_GROUPS_STRUCTURED
        }

        // for SearchResults
        fun ofSearchMyBasicGroups(networkEid: String) = GroupNotificationSettingsFragment().apply {
            this.networkEid = networkEid
            this.groupsType = GroupsCollectionType.MY_BASIC_GROUPS_SEARCH
        }

        // for SearchResults
        fun ofSearchMyBusinessUnits(networkEid: String) = GroupNotificationSettingsFragment().apply {
            this.networkEid = networkEid
            this.groupsType = GroupsCollectionType.MY_BUSINESS_UNITS_SEARCH
        }

        // for SearchResults
        fun ofSearchMyDepartments(networkEid: String) = GroupNotificationSettingsFragment().apply {
            this.networkEid = networkEid
            this.groupsType = GroupsCollectionType.MY_DEPARTMENTS_SEARCH
        }
    }
}
