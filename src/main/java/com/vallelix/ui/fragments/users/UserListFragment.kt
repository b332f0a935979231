/*
 * Shows a paged list of users for one network, with the kind of list chosen by a collection type
 * stored in the fragment arguments. The companion factories pack the network id, an optional group
 * or message id, the collection type and an RSVP status into a Bundle. onCreate unpacks them, and
 * onActivityCreated passes them to UserListViewModel.init and subscribes this fragment to that
 * view model and to the activity's SearchViewModel. Both state streams arrive in onChanged, which
 * switches the progress bar, refresh spinner, list and empty view and forwards search terms to the
 * list view model. onChanged also swaps the adapter's item-bound listener to turn lazy paging on
 * or off.
 */
package com.vallelix.ui.fragments.users

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast

import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.vallelix.controller.adapter.UserListAdapter
import com.vallelix.error.ErrorHandler
import com.vallelix.model.Message
import com.vallelix.model.Message.RsvpStatus
import com.vallelix.ui.activities.profile.user.UserActivity
import com.vallelix.ui.activities.users.SearchActivity
import com.vallelix.ui.activities.users.TabDescriptor
import com.vallelix.ui.event.EventObserver
import com.vallelix.ui.event.user.UserListEvents
import com.vallelix.ui.state.UiState
import com.vallelix.ui.state.UiStateRender
import com.vallelix.ui.state.search.SearchUiState
import com.vallelix.ui.state.user.UserListUiState
import com.vallelix.usecase.GetUsersUseCase
import com.vallelix.usecase.GetUsersUseCase.UsersCollectionType
import com.vallelix.util.NetworkColorUtils
import com.vallelix.viewmodel.search.SearchViewModel
import com.vallelix.viewmodel.user.UserListViewModel

import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject

import nl.vallelix.vallelix.R

/**
 * Registered as the observer of two view models, so the single onChanged receives both
 * UserListUiState and SearchUiState values.
 */
class UserListFragment : Fragment(), UiStateRender<UiState>, Observer<UiState> {

    companion object {
        /**
         * Paging threshold: with 40 items, binding position 36 leaves 4, which is below 5, so the
         * next page is requested; binding position 35 leaves 5 and does nothing.
         */
        private const val LAZY_LOADING_TRIGGER = 5

        /** The list a tab describes; collection types without a list here throw. */
        @JvmStatic
        fun newInstance(networkEid: String, tabDescriptor: TabDescriptor): UserListFragment = when (tabDescriptor.collectionType) {
            // NETWORK and BUSINESS_UNIT need only the network id. LIKERS and the news and task
            // types store the tab's parentEid under MESSAGE_EID. GROUP_MEMBERS and AUDIENCE reach
            // the else branch and can only be built through their own factories.
            UsersCollectionType.NETWORK -> getNetworkUsersInstance(networkEid)
            UsersCollectionType.BUSINESS_UNIT -> getBusinessUnitInstance(networkEid)
            UsersCollectionType.LIKERS -> getLikersInstance(networkEid, tabDescriptor.parentEid)
            UsersCollectionType.NEWS_READERS, UsersCollectionType.NEWS_NON_READERS,
            UsersCollectionType.NEWS_ACKNOWLEDGERS, UsersCollectionType.NEWS_NON_ACKNOWLEDGERS,
            UsersCollectionType.TASK_COMPLETED, UsersCollectionType.TASK_NOT_COMPLETED ->
                getAddresseesInstance(networkEid, tabDescriptor.parentEid, tabDescriptor.collectionType)
            else -> throw IllegalArgumentException("Unsupported collection type ${tabDescriptor.collectionType}")
        }

        /**
         * The only factory that sets GROUP_EID; for every other type groupEid stays null in
         * onCreate.
         */
        @JvmStatic
        fun getGroupMembersInstance(networkEid: String, groupEid: String): UserListFragment {
            return UserListFragment().apply {
                arguments = Bundle().apply {
                    putString("NETWORK_EID", networkEid)
                    putString("GROUP_EID", groupEid)
                    putSerializable("USER_COLLECTION_TYPE", GetUsersUseCase.UsersCollectionType.GROUP_MEMBERS)
                }
            }
        }

        /**
         * The only factory that stores STATUS, which becomes rsvpFilter for both the view model
         * and the adapter; the AUDIENCE type also selects the adapter's AUDIENCE item type.
         */
        @JvmStatic
        fun getAudienceMembersInstance(networkId: String, messageEid: String, status: Message.RsvpStatus): UserListFragment {
            return UserListFragment().apply {
                arguments = Bundle().apply {
                    putString("NETWORK_EID", networkId)
                    putString("MESSAGE_EID", messageEid)
                    putSerializable("USER_COLLECTION_TYPE", GetUsersUseCase.UsersCollectionType.AUDIENCE)
                    putSerializable("STATUS", status)
                }
            }
        }

        @JvmStatic
        fun getNetworkUsersInstance(networkEid: String): UserListFragment {
            return UserListFragment().apply {
                arguments = Bundle().apply {
                    putString("NETWORK_EID", networkEid)
                    putSerializable("USER_COLLECTION_TYPE", GetUsersUseCase.UsersCollectionType.NETWORK)
                }
            }
        }

        @JvmStatic
        fun getBusinessUnitInstance(networkEid: String): UserListFragment {
            return UserListFragment().apply {
                arguments = Bundle().apply {
                    putString("NETWORK_EID", networkEid)
                    putSerializable("USER_COLLECTION_TYPE", GetUsersUseCase.UsersCollectionType.BUSINESS_UNIT)
                }
            }
        }

        /**
         * messageEid may be null; the Bundle keeps the null and onCreate reads it back as a null
         * parentEid.
         */
        @JvmStatic
        fun getLikersInstance(networkId: String, messageEid: String?): UserListFragment {
            return UserListFragment().apply {
                arguments = Bundle().apply {
                    putString("NETWORK_EID", networkId)
                    putString("MESSAGE_EID", messageEid)
                    putSerializable("USER_COLLECTION_TYPE", GetUsersUseCase.UsersCollectionType.LIKERS)
                }
            }
        }

        /**
         * The caller picks the collection type; newInstance passes only the news and task types
         * here.
         */
        @JvmStatic
        fun getAddresseesInstance(networkId: String, messageEid: String?, collectionType: UsersCollectionType): UserListFragment {
            return UserListFragment().apply {
                arguments = Bundle().apply {
                    putString("NETWORK_EID", networkId)
                    putString("MESSAGE_EID", messageEid)
                    putSerializable("USER_COLLECTION_TYPE", collectionType)
                }
            }
        }
    }

    /**
     * Assigned in onActivityCreated before the adapter is built, so the paging listener and the
     * click lambda can rely on it.
     */
    private lateinit var userListViewModel: UserListViewModel
    /**
     * Filled by AndroidSupportInjection in onAttach, before onActivityCreated uses it for both
     * view models.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    private lateinit var adapter: UserListAdapter

    /**
     * One shared instance, so a later Success can reinstall the same listener after AllUsersLoaded
     * has replaced it with a no-op.
     */
    private val pagingListener = object : UserListAdapter.ItemBoundedListener {
        override fun onItemBound(position: Int) {
            // Load the next page when the bound item is close to the end of the list
            val itemsLeft = adapter.itemCount - position
            // Runs on every bind inside the last five positions, so one page can produce several
            // trigger calls.
            if (itemsLeft < LAZY_LOADING_TRIGGER) {
                userListViewModel.onLazyLoadTriggered()
            }
        }
    }

    /**
     * Assigned only when arguments exist; a fragment created without a factory fails on first
     * access to networkEid or collectionType.
     */
    private lateinit var networkEid: String
    private var parentEid: String? = null
    private var groupEid: String? = null
    private var rsvpFilter: RsvpStatus? = null

    private lateinit var collectionType: UsersCollectionType

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed for onOptionsItemSelected to receive the search action.
        setHasOptionsMenu(true)

        arguments?.let {
            // Throws if the network id or collection type is missing; the group, message and
            // status values stay null when absent.
            networkEid = it.getString("NETWORK_EID")!!
            collectionType = it.getSerializable("USER_COLLECTION_TYPE")!! as UsersCollectionType
            groupEid = it.getString("GROUP_EID")
            parentEid = it.getString("MESSAGE_EID")
            // The cast is to a nullable type, so a missing STATUS gives null instead of an
            // exception.
            rsvpFilter = it.getSerializable("STATUS") as RsvpStatus?
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(nl.vallelix.socrates.R.layout.fragment_user_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Starts hidden; only a Loading state outside a swipe refresh shows it.
        requireView().findViewById<ProgressBar>(R.id.horizontalProgressBar).run {
            NetworkColorUtils.setDefaultProgressBarColor(this)
            visibility = View.GONE
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment, while SearchViewModel below is scoped to the activity, so every
        // list fragment in one activity shares the same search state.
        userListViewModel = ViewModelProvider(
            this,
            viewModelFactory
        ).get(UserListViewModel::class.java)

        // The adapter must exist before observing starts, because the Success and AllUsersLoaded
        // branches of onChanged use it.
        initUserListAdapter()

        userListViewModel.run {
            // Passes the values read in onCreate; observation is set up only after init.
            init(collectionType, networkEid, groupEid, parentEid, rsvpFilter)
            // Bound to the view lifecycle, so onChanged and its requireView lookups run only while
            // a view exists.
            observeUiState(viewLifecycleOwner, this@UserListFragment)
            observeEvents(viewLifecycleOwner, EventObserver { event ->
                when (event) {
                    is UserListEvents.NavigateToUserDetail -> {
                        startActivity(
                            UserActivity.getStartIntent(
                                context, event.networkId, event.eid
                            )
                        )
                    }
                    is UserListEvents.BlockNavigateToAnonymizedUser -> {
                        // Instead of opening a profile, an anonymized user only produces a short
                        // toast.
                        Toast.makeText(
                            requireContext(),
                            nl.vallelix.socrates.R.string.CONVERSATION_DELETED_USER_BANNER,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            })
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).run {
            // While the swipe spinner shows, the Loading branch keeps the horizontal progress bar
            // hidden.
            setOnRefreshListener { userListViewModel.onSwipeToRefresh() }
        }

        requireActivity().run {
            // Search terms entered in the activity reach this fragment through the same onChanged.
            ViewModelProvider(this, viewModelFactory).get(SearchViewModel::class.java)
                .observeUiState(viewLifecycleOwner, this@UserListFragment)
        }
    }

    /**
     * Returns true to mark the search action handled; other items go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = if (item.itemId == nl.vallelix.socrates.R.id.action_search) {
        activity?.let {
            startActivity(SearchActivity.getUserSearchIntent(it, networkEid))
        }
        true
    } else {
        super.onOptionsItemSelected(item)
    }

    override fun onAttach(context: Context) {
        // Injection runs before super.onAttach so viewModelFactory is set before any lifecycle
        // step needs it.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onResume() {
        super.onResume()
        // Lets the view model react each time the fragment returns to the foreground.
        userListViewModel.onResume()
    }

    override fun onChanged(uiState: UiState?) {
        when (uiState) {
            is UserListUiState.Loading -> {
                with(requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)) {
                    // Avoids showing two loading indicators when a swipe refresh is already
                    // running.
                    if (!isRefreshing) {
                        requireView().findViewById<ProgressBar>(R.id.horizontalProgressBar).visibility = View.VISIBLE
                    }
                }
            }
            is UserListUiState.Success -> {
                // A new page or a reload may leave more to load; an AllUsersLoaded that follows
                // turns paging off again.
                adapter.setItemBoundListener(pagingListener)
                // Replaces the adapter's items with the whole list from the state, not just the
                // newest page.
                adapter.setItems(uiState.users)

                (activity as? FragmentTitleUpdatable)?.onTabItemsCountUpdated(this@UserListFragment, uiState.total)

                // Undoes the Empty branch, which hides the list and shows the empty view.
                requireView().findViewById<RecyclerView>(R.id.userListRecyclerView).visibility = View.VISIBLE
                requireView().findViewById<NestedScrollView>(R.id.emptyStateNestedScrollView).visibility = View.GONE

                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false

                requireView().findViewById<ProgressBar>(R.id.horizontalProgressBar).visibility = View.GONE
            }
            is UserListUiState.AllUsersLoaded -> {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                requireView().findViewById<ProgressBar>(R.id.horizontalProgressBar).visibility = View.GONE
                // Everything is loaded, so binding items no longer triggers lazy loading
                adapter.setItemBoundListener(object : UserListAdapter.ItemBoundedListener {
                    // No-op listener: binds near the end no longer request pages until the next
                    // Success.
                    override fun onItemBound(position: Int) {}
                })
            }
            is UserListUiState.Empty -> {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                requireView().findViewById<ProgressBar>(R.id.horizontalProgressBar).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.userListRecyclerView).visibility = View.GONE
                requireView().findViewById<NestedScrollView>(R.id.emptyStateNestedScrollView).visibility = View.VISIBLE
            }
            is UserListUiState.Error -> {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                requireView().findViewById<ProgressBar>(R.id.horizontalProgressBar).visibility = View.GONE

                // Only clears the indicators; the list and empty view keep their last visibility.
                ErrorHandler.handleError(activity, uiState.throwable)
            }
            is UserListUiState.DisplayTerms -> {
                // Leaves the indicators as they are and passes the API error to the shared
                // handler.
                ErrorHandler.handleError(activity, uiState.apiError)
            }
            is SearchUiState.Search -> {
                // Forwards the term from the activity's search view model; the list itself
                // refreshes through later list states.
                userListViewModel.search(uiState.searchTerm)
            }
            is SearchUiState.ClearedSearch -> {
                userListViewModel.clearSearch()
            }
        }
    }

    private fun initUserListAdapter() {
        // AUDIENCE is the only collection type with its own item type; all others share USERS.
        val itemType = when (collectionType) {
            UsersCollectionType.AUDIENCE -> UserListAdapter.ItemType.AUDIENCE
            else -> UserListAdapter.ItemType.USERS
        }

        val layoutManager = LinearLayoutManager(context)
        // rsvpFilter is passed through so the adapter can show audience members for one RSVP
        // status.
        adapter = UserListAdapter(
            context,
            { user -> userListViewModel.onUserClicked(user) },
            itemType,
            rsvpFilter
        ).also {
            // This method installs the paging listener. Once AllUsersLoaded replaces it, the next
            // Success installs it again.
            it.setItemBoundListener(pagingListener)
        }

        requireView().findViewById<RecyclerView>(R.id.userListRecyclerView).apply {
            // Tells the RecyclerView that item changes don't change its own size.
            setHasFixedSize(true)
            this.layoutManager = layoutManager
            adapter = this@UserListFragment.adapter
        }
    }

    /**
     * Implemented by the host activity to receive each tab's total; activities that don't
     * implement it get no count, because of the as? cast in onChanged.
     */
    interface FragmentTitleUpdatable {
        fun onTabItemsCountUpdated(fragment: Fragment, count: Int)
    }
}
