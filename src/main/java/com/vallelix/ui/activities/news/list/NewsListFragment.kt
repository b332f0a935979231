/*
 * Shows news items in a RecyclerView and passes user actions (taps, pull-to-refresh, filter
 * clicks, FAB presses, bound list positions) to an injected NewsListPresenter. The presenter
 * answers through the NewsListView methods: loading, items, empty state, filter label and
 * navigation. The presenter is bound in onStart and unbound in onStop. The filter state lives in a
 * Serializable NewsListFilterState. It is saved in the instance Bundle and sent to and back from
 * NewsFilterActivity. The host activity must implement BridgeViewModel, and an activity-scoped
 * FragmentBridgeViewModel carries FAB presses in and toolbar/FAB configuration out.
 */
package com.vallelix.ui.activities.news.list

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.controller.adapter.delegates.NewsHeaderAdapterDelegate
import com.vallelix.controller.adapter.delegates.NewsItemAdapterDelegate
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.ViewUtils
import com.vallelix.model.Group
import com.vallelix.model.domain.NewsModel
import com.vallelix.service.MembershipsService
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository
import com.vallelix.ui.activities.ActivityConfiguration
import com.vallelix.ui.activities.NewsDetailActivity
import com.vallelix.ui.activities.compose.ComposeNewsActivity
import com.vallelix.ui.activities.news.filter.NewsFilterActivity
import com.vallelix.ui.view.FabAction
import com.vallelix.ui.view.FabState
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.NetworkColors
import com.vallelix.util.SharedStorageUtils
import com.vallelix.viewmodel.BridgeViewModel
import com.vallelix.viewmodel.FragmentBridgeViewModel
import com.vallelix.viewmodel.RecipientModel
import dagger.android.support.AndroidSupportInjection
import kotlinx.android.synthetic.main.fragment_news_list.view.*
import nl.vallelix.socrates.R
import javax.inject.Inject

class NewsListFragment : Fragment(), NewsListView, DelegatableAdapter.ItemBoundListener,
    NewsItemAdapterDelegate.OnNewsClicked, NewsHeaderAdapterDelegate.OnNewsClicked, SwipeRefreshLayout.OnRefreshListener,
        MembershipsService.InitializationListener {

    /**
     * Built in onCreateView and attached to the RecyclerView in onViewCreated, so it exists before
     * any presenter callback that fills it.
     */
    private lateinit var adapter: DelegatableAdapter
    /**
     * Read from shared storage with !!, so a missing value throws in onCreateView.
     */
    private lateinit var networkEid: String
    /**
     * Comes from the activity's ViewModelProvider in initViewModel. It is therefore shared with
     * the host activity and must be set before it is observed or updateActivity is called.
     */
    private lateinit var fragmentBridgeViewModel: FragmentBridgeViewModel

    @Inject lateinit var presenter: NewsListPresenter
    @Inject lateinit var sharedStorageUtils: SharedStorageUtils
    @Inject lateinit var membershipsService: MembershipsService
    @Inject lateinit var viewModelsFactory: ViewModelProvider.Factory
    @Inject lateinit var featureToggleRepository: FeatureToggleRepository

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The presenter gets its network id here, before it is bound in onStart.
        networkEid = sharedStorageUtils.networkEid!!
        presenter.setNetworkEid(networkEid)
        val networkColors = NetworkColors.getInstance()
        val toolbarBackgroundColor = networkColors.toolbarBgColor
        adapter = DelegatableAdapter().apply {
            // Both delegates share the same snapshot of the feature toggles
            val featureToggleModel = featureToggleRepository.observeCombinedToggles().blockingFirst()
            addDelegate(NewsHeaderAdapterDelegate(this@NewsListFragment, toolbarBackgroundColor, featureToggleModel))
                    .addDelegate(NewsItemAdapterDelegate(this@NewsListFragment, toolbarBackgroundColor, featureToggleModel))
                    .setItemBoundListener(this@NewsListFragment)
        }

        return inflater.inflate(R.layout.fragment_news_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        NetworkColorUtils.setDefaultProgressBarColor(requireView().horizontalProgressBar)
        // Kept hidden until the presenter calls showLoading.
        requireView().horizontalProgressBar.visibility = View.GONE
        requireView().pullToRefreshLayout.setOnRefreshListener(this)
        requireView().newsRecyclerView.layoutManager = LinearLayoutManager(view.context)
        requireView().newsRecyclerView.itemAnimator = DefaultItemAnimator()
        requireView().newsRecyclerView.adapter = adapter

        // Restoring here happens before onStart, so the presenter has the old filter before
        // initialize runs.
        if (savedInstanceState != null) {
            presenter.onStateRestored(savedInstanceState.getSerializable(PRESENTER_STATE) as NewsListFilterState)
        }

        requireView().filterNewsLinearLayout.setOnClickListener {
            presenter.onFilterClicked()
        }
        // initViewModel must run before the observer below reads fragmentBridgeViewModel.
        initViewModel()
        onUpdateRequired()
        // Tied to viewLifecycleOwner, so the observer stops when the view is destroyed. Only a
        // non-null fabAction triggers onFabClicked.
        fragmentBridgeViewModel.observeActivityCalls(viewLifecycleOwner) { activityCalls ->
            if (activityCalls.fabAction.get(activityCalls) != null) {
                presenter.onFabClicked()
            }
        }
    }

    override fun onAttach(context: Context) {
        AndroidSupportInjection.inject(this)
        // Checked after injection but before super.onAttach. A host without BridgeViewModel fails
        // at once with FULL_TAG in the message.
        if (requireActivity() !is BridgeViewModel) {
            throw RuntimeException(FULL_TAG + " requires BridgeViewModel implementation")
        }
        super.onAttach(context)
    }

    override fun onStart() {
        super.onStart()
        presenter.bind(this)
        presenter.initialize()
    }

    override fun onStop() {
        // The presenter is unbound before the fragment stops, so it stops calling view methods
        // while the view is not started.
        presenter.unbind()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onViewCreated under the same key and cast to NewsListFilterState.
        outState.putSerializable(PRESENTER_STATE, presenter.getSavedState())
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the listener that onUpdateRequired registers.
        membershipsService.removeInitializationListener(this)
        presenter.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with another request code, a non-OK result or null data are ignored.
        if (requestCode == COMPOSE_NEWS_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            // Falls back to 0 when the compose screen sends no time.
            val timeAvailable = data.getLongExtra("time_until_available", 0L)
            presenter.onNewsItemCreated(timeAvailable)
            if (data.getBooleanExtra("HAS_VIDEO_EXTRA", false)) {
                val builder = AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle)
                builder.apply {
                    setTitle(R.string.VIDEO_PROCESSING)
                    setMessage(R.string.ALERT_NEWS_PROCESSING_VIDEO)
                    // A null listener means the button only dismisses the dialog.
                    setPositiveButton(R.string.COMPOSE_MESSAGE_CONTINUE_BUTTON, null)
                }.create().show()
            }
        } else if (requestCode == REQUEST_FILTER && resultCode == Activity.RESULT_OK && data != null) {
            // The filter goes out under the same "news_filter" key in openFilters.
            presenter.onFilterSelected(data.getSerializableExtra("news_filter") as NewsListFilterState)
        }
    }

    private fun initViewModel() {
        val requireActivity = requireActivity()
        fragmentBridgeViewModel = ViewModelProvider(requireActivity, viewModelsFactory).get(FragmentBridgeViewModel::class.java)
    }

    /**
     * Called by MembershipsService after this fragment registers in onUpdateRequired.
     */
    override fun onGroupsInitialized(groups: List<Group>) {
        presenter.onRecipientGroupsInitialized(groups)
    }

    override fun onPositionBound(position: Int) {
        presenter.onListScrolled(position)
    }

    override fun onRefresh() {
        presenter.onRefreshRequested()
    }

    override fun showLoading() {
        requireView().horizontalProgressBar.visibility = View.VISIBLE
        // The filter row is disabled while loading, so filters can't be opened mid-load.
        requireView().filterNewsLinearLayout.isEnabled = false
    }

    override fun hideLoading() {
        requireView().horizontalProgressBar.visibility = View.GONE
        // Also ends the pull-to-refresh spinner that a swipe started through onRefresh.
        requireView().pullToRefreshLayout.isRefreshing = false
        requireView().filterNewsLinearLayout.isEnabled = true
    }

    override fun showEmptyView(title: String, description: String) {
        requireView().emptyTitleTextView.text = title
        requireView().emptyDescriptionTextView.text = description
        // The list and the empty layout swap visibility. hideEmptyView reverses the swap.
        requireView().newsRecyclerView.visibility = View.GONE
        requireView().emptyViewLayout.visibility = View.VISIBLE
    }

    override fun hideEmptyView() {
        requireView().newsRecyclerView.visibility = View.VISIBLE
        requireView().emptyViewLayout.visibility = View.GONE
    }

    override fun showItems(news: List<NewsModel>) {
        adapter.setItems(news)
    }

    override fun showError(t: Throwable) {
        // When detached, activity is null and the error is dropped.
        activity?.let { ErrorHandler.handleError(it, t) }
    }

    override fun onNewsItemClicked(news: NewsModel) {
        presenter.onNewsItemClicked(news)
    }

    override fun navigateToNewsDetails(networkEid: String, messageEid: String) {
        // Navigation is skipped if the fragment is no longer attached.
        if (activity != null) {
            startActivity(NewsDetailActivity.getIntent(requireContext(), networkEid, messageEid, false))
        }
    }

    override fun navigateToComposeNews(networkEid: String, recipient: RecipientModel) {
        // With a null context nothing is started. The result comes back with
        // COMPOSE_NEWS_REQUEST_CODE.
        context?.apply {
            startActivityForResult(ComposeNewsActivity.newNewsIntent(this, networkEid, recipient.eid), COMPOSE_NEWS_REQUEST_CODE)
        }
    }

    override fun updateItem(message: NewsModel, position: Int) {
        adapter.updateItem(message, position)
    }

    override fun removeItem(position: Int) {
        adapter.removeItem(position)
    }

    override fun updateActivity(showFab: Boolean) {
        // Registers the toolbar title and FAB state for R.id.newsScreen. The FAB is either the
        // single NEWS action or hidden, as showFab selects.
        fragmentBridgeViewModel.updateActivityConfiguration(R.id.newsScreen, ActivityConfiguration(
                getString(R.string.MENU_ITEM_NEWS),
                4f,
                if (showFab) FabState.SINGLE(FabAction.NEWS) else FabState.NONE,
                false
        ))
    }

    override fun showFilter() {
        ViewUtils.setVisible(requireView().filterNewsLinearLayout, true)
    }

    override fun hideFilter() {
        ViewUtils.setVisible(requireView().filterNewsLinearLayout, false)
    }

    override fun setFilterName(name: String) {
        requireView().filterNewsTextView.text = name
    }

    override fun openFilters(filterState: NewsListFilterState) {
        startActivityForResult(NewsFilterActivity.newIntent(requireContext())
                .putExtra("news_filter", filterState),
                REQUEST_FILTER)
    }

    /**
     * Public, and also called from onViewCreated. It registers for membership group
     * initialization, then asks the presenter to push the activity configuration.
     */
    fun onUpdateRequired() {
        membershipsService.addInitializationListener(this)
        presenter.onActivityUpdateRequired()
    }

    companion object {
        /**
         * Request codes that tell the two onActivityResult branches apart.
         */
        private const val COMPOSE_NEWS_REQUEST_CODE = 1
        private const val REQUEST_FILTER = 962
        private const val PRESENTER_STATE = "news_list_presenter_state"
        /**
         * JvmField exposes FULL_TAG to Java as a plain static field.
         */
        @JvmField
        val FULL_TAG: String = NewsListFragment::class.java.name
    }
}
