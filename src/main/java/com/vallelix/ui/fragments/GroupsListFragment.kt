/*
 * Shows one kind of group collection for a network as a paged, pull-to-refresh list driven by
 * GroupsListViewModel. Companion factories set the arguments. onViewCreated then injects
 * dependencies, fills the empty-state views, wires the RecyclerView with a scroll-based load-more
 * listener, and observes both the list view model and an activity-scoped SearchViewModel. Each
 * emitted GroupsListState replaces the adapter items through a diff and updates the progress bar,
 * empty layout, snackbar and error handling. Search terms pass through a Debouncer before
 * reloading with the query, and taps on items open group screens or confirm membership changes.
 */
package com.vallelix.ui.fragments

import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.controller.adapter.delegates.GroupItemDelegate
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.makeSnackbar
import com.vallelix.extensions.setVisible
import com.vallelix.model.domain.GroupsCollectionType
import com.vallelix.ui.CommonDiffUtilCallback
import com.vallelix.ui.activities.GroupActivity
import com.vallelix.ui.activities.OrganizationActivity
import com.vallelix.ui.models.GroupItemUiModel
import com.vallelix.ui.models.MembershipType
import com.vallelix.ui.state.UiState
import com.vallelix.ui.state.search.SearchUiState
import com.vallelix.ui.view.Debouncer
import com.vallelix.usecase.StringProvider
import com.vallelix.util.LoadMoreListener
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.SpannableStringFormatter
import com.vallelix.util.argument
import com.vallelix.util.argumentOrDefault
import com.vallelix.util.argumentOrNull
import com.vallelix.viewmodel.groups.GroupsListState
import com.vallelix.viewmodel.groups.GroupsListViewModel
import com.vallelix.viewmodel.search.SearchViewModel
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import nl.vallelix.socrates.R
import nl.vallelix.vallelix.R as AppR

class GroupsListFragment : Fragment() {

    /**
     * Set in the companion factories and read from onViewCreated on. Only ofMyLocalDepartments
     * sets parentEid and isAdmin, so other lists keep a null parent and isAdmin false.
     */
    private var networkEid by argument<String>()
    private var groupsType by argument<GroupsCollectionType>()
    private var parentEid by argumentOrNull<String>()
    private var isAdmin by argumentOrDefault(false)
    /**
     * Collection type of the last loaded item, falling back to groupsType. It is null until the
     * first state arrives. Paging requests this type, and onGroupClicked uses it to choose the
     * target screen.
     */
    private var loadMoreGroups: GroupsCollectionType? = null

    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    @Inject
    lateinit var stringProvider: StringProvider

    private lateinit var viewModel: GroupsListViewModel
    private lateinit var adapter: DelegatableAdapter
    private lateinit var loadMoreListener: LoadMoreListener
    /**
     * Stores the settled term in searchQuery before loading, so later load-more pages keep the
     * same query. A null term becomes an empty query.
     */
    private val searchDebouncer = object : Debouncer<String>(400) {
        override fun onActivated(value: String?) {
            searchQuery = value ?: ""
            viewModel.loadGroups(networkEid, parentEid, groupsType, isAdmin, searchQuery)
        }
    }
    /**
     * Current query passed to loadMore. It is reset to empty when the search is cleared.
     */
    private var searchQuery: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_simple_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before the empty-state setup below, because getEmptyMessage reads
        // stringProvider, and before viewModelsFactory is used further down.
        AndroidSupportInjection.inject(this)

        requireView().findViewById<TextView>(AppR.id.group_empty_title_text)
            .text = getEmptyTitle(groupsType)
        requireView().findViewById<TextView>(AppR.id.group_empty_more_text)
            .text = getEmptyMessage(groupsType)
        requireView().findViewById<ImageView>(AppR.id.group_empty_icon)
            .setImageResource(getEmptyIcon(groupsType))

        // Search lists cannot be swiped to refresh. For other lists a refresh reloads the first
        // page without a search query.
        if (groupsType == GroupsCollectionType.SEARCH) {
            requireView().findViewById<SwipeRefreshLayout>(AppR.id.refreshLayout).isEnabled = false
        } else {
            requireView().findViewById<SwipeRefreshLayout>(AppR.id.refreshLayout).setOnRefreshListener {
                viewModel.loadGroups(networkEid, parentEid, groupsType, isAdmin)
            }
        }
        val layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(AppR.id.recyclerView)
            .layoutManager = layoutManager
        adapter = setupAdapter()
        requireView().findViewById<RecyclerView>(AppR.id.recyclerView)
            .adapter = adapter

        // The offset for the next page is the current adapter size. For example, with 20 items
        // shown, loadMore is asked for items starting at 20 of the type in loadMoreGroups.
        loadMoreListener = LoadMoreListener(adapter) {
            viewModel.loadMore(networkEid, parentEid, loadMoreGroups ?: groupsType, adapter.items.size, isAdmin, searchQuery)
        }
        requireView().findViewById<RecyclerView>(AppR.id.recyclerView)
            .addOnScrollListener(loadMoreListener)

        NetworkColorUtils.setDefaultProgressBarColor(requireView().findViewById(AppR.id.horizontalProgressBar))

        // The refresh, load-more and debouncer lambdas above read viewModel only when they run, so
        // it must be assigned before any refresh, scroll or search event reaches them.
        viewModel = ViewModelProvider(this, viewModelsFactory).get(GroupsListViewModel::class.java)
        // The observer is registered before initGroups so the state that call produces is handled.
        viewModel.observeUiState(viewLifecycleOwner, Observer { handleGroupsState(it) })
        viewModel.initGroups(networkEid, parentEid, groupsType, isAdmin)

        // subscribe on search state
        val searchViewModel = ViewModelProvider(requireActivity(), viewModelsFactory)
            .get(SearchViewModel::class.java)
        searchViewModel.observeUiState(viewLifecycleOwner, Observer { handleSearchState(it) })
    }

    private fun handleSearchState(state: UiState?) {
        // Other UiState types are ignored. A cleared search drops any pending term and reloads the
        // list without a query, and a new term goes through the debouncer.
        if (state !is SearchUiState) {
            return
        }
        if (state == SearchUiState.ClearedSearch) {
            searchDebouncer.cancel()
            searchQuery = ""
            viewModel.loadGroups(networkEid, parentEid, groupsType, isAdmin)
        } else if (state is SearchUiState.Search) {
            searchDebouncer.debounce(state.searchTerm)
        }
    }

    private fun handleGroupsState(state: GroupsListState?) {
        state ?: return

        // With an empty list this falls back to groupsType. Otherwise a last item of a different
        // collection type makes later pages request that type.
        loadMoreGroups = state.items.lastOrNull()?.collectionType ?: groupsType

        // These flags let LoadMoreListener skip requests after the last page and while a load is
        // in flight.
        loadMoreListener.hasMore = !state.isLastPage
        loadMoreListener.isLoading = state.isLoading

        requireView().findViewById<ProgressBar>(AppR.id.horizontalProgressBar).setVisible(state.isLoading)
        // Keeps the refresh spinner on only while it is already spinning and still loading. It
        // never starts the spinner and stops it once loading ends.
        requireView().findViewById<SwipeRefreshLayout>(AppR.id.refreshLayout).isRefreshing =
            requireView().findViewById<SwipeRefreshLayout>(AppR.id.refreshLayout).isRefreshing && state.isLoading

        // The old list is captured before setItemsWithDiffs replaces it, so the diff compares the
        // previous and new items.
        val oldList = adapter.items
        val newList = state.items
        val diffCallback = CommonDiffUtilCallback(oldList, newList)
        adapter.setItemsWithDiffs(state.items, diffCallback)

        // Each SnackbarType maps to its message resource. A null value shows no snackbar.
        val message = when (state.showSnackbar.get(state)) {
            null -> null
            GroupsListState.SnackbarType.JOINED -> R.string.GROUP_SEARCH_MEMBERSHIP_REQUEST_JOINED_HUD
            GroupsListState.SnackbarType.LEFT -> R.string.GROUP_SEARCH_MEMBERSHIP_REQUEST_LEFT_HUD
            GroupsListState.SnackbarType.REQUEST_SENT -> R.string.GROUP_SEARCH_MEMBERSHIP_REQUEST_SUBMITTED_HUD
        }
        if (message != null) {
            requireActivity().makeSnackbar(message, Snackbar.LENGTH_SHORT).show()
        }

        // The empty layout needs both no items and no load in progress, so it does not show while
        // the first page is still loading.
        requireView().findViewById<RecyclerView>(AppR.id.recyclerView)
            .setVisible(state.items.isNotEmpty())
        requireView().findViewById<NestedScrollView>(AppR.id.emptyLayout)
            .setVisible(state.items.isEmpty() && !state.isLoading)

        // Any error read from the state goes to ErrorHandler with the hosting activity.
        val error = state.error.get(state)
        if (error != null) {
            ErrorHandler.handleError(requireActivity(), error)
        }
    }

    /**
     * A single delegate renders every group row and routes row taps and membership-button taps
     * back to this fragment.
     */
    private fun setupAdapter(): DelegatableAdapter {
        return DelegatableAdapter().apply {
            addDelegate(
                GroupItemDelegate(
                    ::onGroupClicked,
                    ::onGroupMembershipClicked
                )
            )
        }
    }

    private fun onGroupClicked(group: GroupItemUiModel) {
        // For business units with more than one item, a tap opens OrganizationActivity with the
        // whole group model. A single business unit, or any other collection type, opens
        // GroupActivity with just the group eid.
        if (loadMoreGroups == GroupsCollectionType.MY_BUSINESS_UNITS && adapter.items.size > 1) {
            requireContext().startActivity(
                OrganizationActivity.getStartIntent(
                    this.context,
                    networkEid,
                    group
                )
            )
        } else {
            startActivity(GroupActivity.getStartIntent(this.context, networkEid, group.eid))
        }
    }

    private fun onGroupMembershipClicked(group: GroupItemUiModel) {

        // Builds a confirmation dialog whose positive button runs handler on the group. Cancel
        // only dismisses the dialog.
        fun showConfirmation(
            group: GroupItemUiModel,
            @StringRes messageRes: Int,
            @StringRes titleRes: Int,
            @StringRes actionRes: Int,
            handler: (GroupItemUiModel) -> Unit
        ) {
            val message = getString(messageRes)

            // The span runs from 0 to group.name.length and covers the whole builder, because
            // createContent is called with group.name.
            fun createContent(groupName: String): CharSequence {
                val spannable = SpannableStringBuilder(groupName)

                // Make the group name bold
                spannable.setSpan(
                    StyleSpan(Typeface.BOLD),
                    0,
                    group.name.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )

                // The message and the bold name are handed to SpannableStringFormatter, which
                // produces the dialog text.
                return SpannableStringFormatter().formatSpannableString(message, spannable)
            }

            AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle).run {
                setTitle(titleRes)
                setMessage(createContent(group.name))
                setPositiveButton(actionRes) { _, _ -> handler(group) }
                setNegativeButton(R.string.ACTION_CANCEL, null)
                show()
            }
        }

        // Leaving and requesting membership both ask for confirmation first. A plain join calls
        // joinGroup at once, and a pending membership ignores the tap.
        when (group.membershipType) {
            MembershipType.MEMBER -> showConfirmation(
                group,
                R.string.GROUP_SEARCH_MEMBERSHIP_IS_MEMBER_ALERTVIEW_MESSAGE,
                R.string.GROUP_SEARCH_MEMBERSHIP_IS_MEMBER_ALERTVIEW_TITLE,
                R.string.ACTION_LEAVE
            ) {
                viewModel.leaveGroup(networkEid, group)
            }
            MembershipType.REQUEST_MEMBERSHIP -> showConfirmation(
                group,
                R.string.GROUP_SEARCH_MEMBERSHIP_PRIVATE_ALERTVIEW_MESSAGE,
                R.string.GROUP_SEARCH_MEMBERSHIP_ALERTVIEW_TITLE,
                R.string.GROUP_SEARCH_MEMBERSHIP_ALERTVIEW_OK
            ) {
                viewModel.joinGroup(networkEid, group)
            }
            MembershipType.JOIN_GROUP -> {
                viewModel.joinGroup(networkEid, group)
            }
            MembershipType.PENDING_MEMBERSHIP -> Unit
        }
    }

    /**
     * Search lists show the generic nothing-found text. NON_ENTERPRISE_GROUPS lists use the
     * all-groups text, and every other type uses the my-groups text.
     */
    private fun getEmptyMessage(collectionType: GroupsCollectionType): String {
        return when (collectionType) {
            GroupsCollectionType.SEARCH -> getString(R.string.GENERIC_SEARCH_NOTHING_FOUND)
            GroupsCollectionType.NON_ENTERPRISE_GROUPS -> stringProvider.getEmptyAllGroupsText()
            else -> stringProvider.getEmptyMyGroupsText()
        }
    }

    /**
     * Only search lists get a search-specific empty title. All other types share one title.
     */
    private fun getEmptyTitle(collectionType: GroupsCollectionType): String {
        return when (collectionType) {
            GroupsCollectionType.SEARCH -> getString(R.string.NO_DATA_SEARCH_TITLE)
            else -> getString(R.string.NO_DATA_TITLE)
        }
    }

    @DrawableRes
    private fun getEmptyIcon(collectionType: GroupsCollectionType): Int {
        return when (collectionType) {
            GroupsCollectionType.SEARCH -> R.drawable.empty_search
            else -> R.drawable.empty_people_icon
        }
    }

    /**
     * Each factory fixes the network and collection type. ofMyLocalDepartments also sets the
     * parent group and admin flag that are passed to every load.
     */
    companion object {
        @JvmStatic
        fun ofNetwork(networkEid: String) =
            GroupsListFragment().apply {
                this.networkEid = networkEid
                this.groupsType = GroupsCollectionType.NON_ENTERPRISE_GROUPS
            }

        @JvmStatic
        fun ofMyBasicGroups(networkEid: String) =
            GroupsListFragment().apply {
                this.networkEid = networkEid
                this.groupsType = GroupsCollectionType.MY_NON_ENTERPRISE_GROUPS
            }

        @JvmStatic
        fun ofMyGroups(networkEid: String) =
            GroupsListFragment().apply {
                this.networkEid = networkEid
                this.groupsType = GroupsCollectionType.MY_GROUPS
            }

        @JvmStatic
        fun ofMyEnterpriseGroups(networkEid: String) =
            GroupsListFragment().apply {
                this.networkEid = networkEid
                this.groupsType = GroupsCollectionType.MY_BUSINESS_UNITS
            }

        @JvmStatic
        fun ofMyEnterpriseTeams(networkEid: String) =
            GroupsListFragment().apply {
                this.networkEid = networkEid
                this.groupsType = GroupsCollectionType.MY_DEPARTMENTS
            }

        @JvmStatic
        fun ofMyLocalDepartments(networkEid: String, groupEid: String, isAdmin: Boolean) =
            GroupsListFragment().apply {
                this.networkEid = networkEid
                this.groupsType = GroupsCollectionType.MY_LOCAL_DEPARTMENTS
                this.parentEid = groupEid
                this.isAdmin = isAdmin
            }

        @JvmStatic
        fun ofSearch(networkEid: String) =
            GroupsListFragment().apply {
                this.networkEid = networkEid
                this.groupsType = GroupsCollectionType.SEARCH
            }
    }
}
