/*
 * Shows a paged list of search results for one result type, driven by the state of
 * GlobalSearchDrilldownViewModel. onViewCreated injects dependencies and builds a delegate-based
 * adapter. It then wires the retry button and the scroll listener, gets the activity-scoped view
 * model, observes it and starts the first load. Each state goes through onChanged, which refreshes
 * the paging flags read by the scroll listener, diffs the results into the adapter and picks which
 * of the error, info, empty and list views is visible. The empty-state animation plays an intro
 * segment once and then loops a second segment until a later state cancels it.
 */
package com.vallelix.ui.globalsearch.drilldown

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieDrawable
import com.google.android.material.snackbar.Snackbar
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.extensions.addAnimatorListener
import com.vallelix.extensions.makeSnackbar
import com.vallelix.extensions.setVisible
import com.vallelix.ui.globalsearch.SearchItemUiModel
import com.vallelix.ui.globalsearch.SearchUiModel
import com.vallelix.ui.globalsearch.adapter.GlobalSearchDiffUtilCallback
import com.vallelix.ui.globalsearch.adapter.GlobalSearchFeedbackDelegate
import com.vallelix.ui.globalsearch.adapter.GlobalSearchItemDelegate
import com.vallelix.ui.globalsearch.adapter.GlobalSearchTitleSectionDelegate
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.usecase.kvi.Event
import com.vallelix.util.argument
import com.vallelix.util.Logger
import com.vallelix.util.PermissionUtil
import com.vallelix.util.SharedStorageUtils

import dagger.android.support.AndroidSupportInjection

import javax.inject.Inject

import kotlinx.android.synthetic.main.fragment_global_search_results.*

import nl.vallelix.socrates.R

/**
 * The fragment is its own Observer, so it passes itself to observeUiState and every state arrives
 * in onChanged.
 */
class GlobalSearchDrilldownFragment :
    Fragment(R.layout.fragment_global_search_results),
    Observer<GlobalSearchDrilldownState> {

    companion object {
        val TAG: String = GlobalSearchDrilldownFragment::class.java.simpleName

        /**
         * The type is assigned right after construction, before any lifecycle callback, because
         * onViewCreated, retry and paging all read it.
         */
        fun newInstance(type: SearchItemUiModel.SearchItemType) = GlobalSearchDrilldownFragment().apply {
            this.type = type
        }
    }

    private var type: SearchItemUiModel.SearchItemType by argument()

    @Inject lateinit var sharedStorageUtils: SharedStorageUtils
    @Inject lateinit var analyticsWrapper: AnalyticsWrapper
    @Inject lateinit var viewModelFactory: ViewModelProvider.Factory

    private lateinit var viewModel: GlobalSearchDrilldownViewModel

    private lateinit var adapter: DelegatableAdapter

    /**
     * Mirrors the latest state's isLoading, but the scroll listener also sets it to true itself so
     * repeated onScrolled calls don't request the same page again before the next state arrives.
     */
    private var isLoading = false
    /**
     * Starts true so the first scroll can page before any state is received; afterwards it is the
     * inverse of isLastPage.
     */
    private var hasMore = true
    /**
     * Read once per view creation and reused for every load, loadMore, subscribe and detail
     * navigation; the !! throws if storage has no value.
     */
    private lateinit var networkEid: String

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Injection runs first because the injected fields are used later in this same method.
        AndroidSupportInjection.inject(this)
        super.onViewCreated(view, savedInstanceState)

        networkEid = sharedStorageUtils.getNetworkEid()!!

        val layoutManager = LinearLayoutManager(context)
        searchResultsRecyclerView.layoutManager = layoutManager

        adapter = DelegatableAdapter().apply {
            // These lambdas read viewModel only when a row is clicked, which happens after it is
            // assigned further down.
            addDelegate(GlobalSearchFeedbackDelegate { viewModel.navigateToFeedback() })
            addDelegate(GlobalSearchTitleSectionDelegate())
            // The rank is sent as a string, so index 3 is logged as "3".
            addDelegate(GlobalSearchItemDelegate { model, index ->
                analyticsWrapper.logEvent(
                    Event.SimpleEvent("Go to a search result", mapOf(
                        "Result rank in list" to "" + index,
                        "Result/Content EID" to model.targetEid
                    ))
                )
                viewModel.navigateToDetail(model, networkEid)
            })
        }

        errorTryAgainButton.setOnClickListener {
            viewModel.load(type, networkEid)
        }

        searchResultsRecyclerView.itemAnimator = DefaultItemAnimator()
        searchResultsRecyclerView.adapter = adapter
        setupLoadMoreListener(layoutManager)

        // Scoped to the activity, so other fragments of that activity that ask for this class
        // share this view model.
        viewModel = ViewModelProvider(requireActivity(), viewModelFactory).get(GlobalSearchDrilldownViewModel::class.java)
        viewModel.observeUiState(viewLifecycleOwner, this)

        // Starts the first page for this type, then subscribes with the same type and network id.
        viewModel.load(type, networkEid)
        viewModel.subscribe(type, networkEid)
    }

    override fun onChanged(state: GlobalSearchDrilldownState?) {
        state ?: return

        isLoading = state.isLoading
        hasMore = !state.isLastPage

        horizontalProgressBar.setVisible(state.isLoading)

        // The diff compares the adapter's current items with the new results, so only changed rows
        // are animated.
        adapter.setItemsWithDiffs(
            state.results,
            GlobalSearchDiffUtilCallback(adapter.items as List<SearchUiModel>, state.results)
        )

        val error = state.error
        // An error takes precedence over the initial, empty and results layouts and hides all
        // three.
        if (error != null) {
            Logger.reportWarning(TAG, throwable = error)
            errorLinearLayout.visibility = View.VISIBLE
            searchResultsInfoTextView.visibility = View.INVISIBLE
            searchResultsEmptyLayout.visibility = View.INVISIBLE
            searchResultsRecyclerView.visibility = View.INVISIBLE
            stopEmptySearchAnimation()
        } else {
            errorLinearLayout.visibility = View.INVISIBLE

            if (state.isInitialScreen) {
                searchResultsInfoTextView.visibility = View.VISIBLE
                searchResultsEmptyLayout.visibility = View.INVISIBLE
                searchResultsRecyclerView.visibility = View.INVISIBLE
                stopEmptySearchAnimation()
            } else if (state.isEmptyContent) {
                searchResultsInfoTextView.visibility = View.INVISIBLE
                searchResultsEmptyLayout.visibility = View.VISIBLE
                // In the empty case the list stays visible as well, so adapter rows such as the
                // feedback delegate can still show.
                searchResultsRecyclerView.visibility = View.VISIBLE
                playEmptySearchAnimation()
            } else {
                searchResultsInfoTextView.visibility = View.INVISIBLE
                searchResultsEmptyLayout.visibility = View.INVISIBLE
                searchResultsRecyclerView.visibility = View.VISIBLE
                stopEmptySearchAnimation()
            }
        }

        // A snackbar is shown only when get returns a message for this state.
        state.showSnackbar.get(state)?.let { message ->
            makeSnackbar(
                requireActivity(),
                message,
                Snackbar.LENGTH_SHORT
            ).show()
        }

        state.requestStoragePermission.get(state)?.let {
            PermissionUtil.ensureStoragePermission(requireActivity())
        }
    }

    private fun setupLoadMoreListener(layoutManager: LinearLayoutManager) {
        searchResultsRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (!isLoading && hasMore) {
                    // Request the next page once the last visible item is within 5 of the end
                    if (layoutManager.findLastVisibleItemPosition() >= adapter.items.size - 5) {
                        isLoading = true
                        viewModel.loadMore(type, adapter.items.size, networkEid)
                    }
                }
            }
        })
    }

    private fun playEmptySearchAnimation() {
        val animationView = emptySearchLottieAnimationView
        // Returns early so repeated empty states don't restart the intro while it is playing.
        if (animationView.isAnimating) return

        emptySearchLottieAnimationView.setMinAndMaxFrame("animationStart", "loopStart", true)
        animationView.repeatCount = 0
        emptySearchLottieAnimationView.playAnimation()

        // Clears earlier listeners so calls don't stack several end handlers; the one added here
        // switches to the infinite loop segment when the intro ends.
        animationView.removeAllAnimatorListeners()
        animationView.addAnimatorListener(onAnimationEnd = {
            emptySearchLottieAnimationView.setMinAndMaxFrame("loopStart", "loopEnd", true)
            emptySearchLottieAnimationView.repeatCount = LottieDrawable.INFINITE
            emptySearchLottieAnimationView.playAnimation()
        })
    }

    private fun stopEmptySearchAnimation() {
        // Called from every non-empty branch of onChanged so the looping animation stops once the
        // empty layout is hidden.
        emptySearchLottieAnimationView.cancelAnimation()
    }
}
