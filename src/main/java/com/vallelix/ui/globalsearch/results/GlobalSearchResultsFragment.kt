/*
 * Shows global search results in a RecyclerView driven by GlobalSearchResultsState from an
 * activity-scoped view model. onViewCreated builds a delegate-based adapter whose click callbacks
 * log an analytics event and then forward to the view model, starts loading and subscribing for
 * the stored network EID, and registers this fragment as the state observer. Each onChanged call
 * diffs the list, rebuilds the filter chips, and picks which of the error, initial, empty or
 * result panels is visible. It then reads the scroll target, snackbar text and permission request
 * through get(state), and acts only when a value comes back.
 */
package com.vallelix.ui.globalsearch.results

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import com.airbnb.lottie.LottieDrawable
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.snackbar.Snackbar
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.extensions.addAnimatorListener
import com.vallelix.extensions.getColorCompat
import com.vallelix.extensions.makeSnackbar
import com.vallelix.extensions.setVisible
import com.vallelix.extensions.tintBackgroundColor
import com.vallelix.extensions.tintTextColor
import com.vallelix.ui.globalsearch.FilterPillUiModel
import com.vallelix.ui.globalsearch.SearchItemUiModel
import com.vallelix.ui.globalsearch.SearchScrollContext
import com.vallelix.ui.globalsearch.SearchTitleSectionUiModel
import com.vallelix.ui.globalsearch.SearchUiModel
import com.vallelix.ui.globalsearch.SuggestionUiModel
import com.vallelix.ui.globalsearch.adapter.GlobalSearchDiffUtilCallback
import com.vallelix.ui.globalsearch.adapter.GlobalSearchFeedbackDelegate
import com.vallelix.ui.globalsearch.adapter.GlobalSearchItemDelegate
import com.vallelix.ui.globalsearch.adapter.GlobalSearchShowAllDelegate
import com.vallelix.ui.globalsearch.adapter.GlobalSearchTitleSectionDelegate
import com.vallelix.ui.globalsearch.adapter.SearchSuggestionItemDelegate
import com.vallelix.ui.globalsearch.adapter.SearchSuggestionQueryHeaderDelegate
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.usecase.kvi.Event
import com.vallelix.util.Logger
import com.vallelix.util.NetworkColors
import com.vallelix.util.PermissionUtil
import com.vallelix.util.SharedStorageUtils
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_global_search_results.*
import nl.vallelix.socrates.R

/**
 * The fragment is its own Observer, so onChanged is the single place where state reaches the
 * views; it is registered against viewLifecycleOwner and so gets no updates once the view is
 * destroyed.
 */
class GlobalSearchResultsFragment :
    Fragment(R.layout.fragment_global_search_results),
    Observer<GlobalSearchResultsState> {

    @Inject
    lateinit var analyticsWrapper: AnalyticsWrapper

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    private lateinit var viewModel: GlobalSearchResultsViewModel

    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var resultAdapter: DelegatableAdapter
    /**
     * Read once in onViewCreated and passed to every load, subscribe and navigateToDetail call, so
     * all requests from this view use the same network.
     */
    private lateinit var networkEid: String

    /**
     * Each chip's tag must hold the FilterPillUiModel assigned in setChips, because the cast below
     * relies on it; the view model is told about the selection before the analytics event is
     * logged.
     */
    private val filterCheckListener =
        ChipGroup.OnCheckedChangeListener { chipGroup, id ->
            val chip = chipGroup.findViewById<Chip>(id)
            val selectedFilter = chip.tag as FilterPillUiModel

            viewModel.selectFilter(selectedFilter)

            // The name is null when the pill has no type, and the rank is the chip's zero-based
            // position in the group, e.g. "0" for the first pill.
            val filterName = selectedFilter.type?.toOriginalName()
            val filterRank = chipGroup.indexOfChild(chip)

            analyticsWrapper.logEvent(
                Event.SimpleEvent(
                    name = "Selected filter",
                    properties = mapOf(
                        "Filter name" to filterName,
                        "Filter rank" to filterRank.toString(),
                    ),
                ),
            )
        }

    /**
     * Lazy because it needs the fragment's context, which only exists once attached; SNAP_TO_START
     * makes the target row line up with the top of the list, instead of just scrolling until it is
     * visible.
     */
    private val smoothScroller by lazy {
        object : LinearSmoothScroller(context) {
            override fun getVerticalSnapPreference(): Int = SNAP_TO_START
        }
    }

    companion object {
        val TAG: String = GlobalSearchResultsFragment::class.java.simpleName

        fun newInstance() = GlobalSearchResultsFragment()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Injection must come before the sharedStorageUtils read below; the !! throws if no
        // network EID has been stored.
        AndroidSupportInjection.inject(this)
        super.onViewCreated(view, savedInstanceState)

        networkEid = sharedStorageUtils.networkEid!!

        layoutManager = LinearLayoutManager(context)

        searchResultsRecyclerView.layoutManager = layoutManager

        // These callbacks use viewModel, which is assigned further down in this method; they only
        // run on user taps, after setup has finished.
        resultAdapter = DelegatableAdapter().apply {
            addDelegate(GlobalSearchFeedbackDelegate {
                viewModel.navigateToFeedback()
            })
            addDelegate(SearchSuggestionItemDelegate { item: SuggestionUiModel, rank: Int ->
                analyticsWrapper.logEvent(
                    Event.SimpleEvent(
                        name = "Click on a suggestion",
                        properties = mapOf(
                            "Suggestion type" to item.searchItemType.toOriginalName(),
                            "Suggestion rank" to rank.toString(),
                        ),
                    ),
                )
                viewModel.navigateToDetail(item, networkEid)
            })
            // The callback receives the query text, which is logged as the keywords and then
            // submitted as a new search.
            addDelegate(SearchSuggestionQueryHeaderDelegate {
                analyticsWrapper.logEvent(
                    Event.SimpleEvent(
                        name = "Execute search",
                        properties = mapOf(
                            "Query keywords" to it,
                        ),
                    ),
                )
                viewModel.submitQuery(it)
            })
            addDelegate(GlobalSearchTitleSectionDelegate())
            addDelegate(GlobalSearchItemDelegate { item: SearchItemUiModel, rank: Int ->
                analyticsWrapper.logEvent(
                    Event.SimpleEvent(
                        name = "Go to a search result",
                        properties = mapOf(
                            "Result rank in list" to rank.toString(),
                            "Result/Content EID" to item.targetEid,
                        ),
                    ),
                )
                viewModel.navigateToDetail(item, networkEid)
            })
            addDelegate(GlobalSearchShowAllDelegate {
                viewModel.navigateToDrilldown(it)
            })
        }

        searchResultsRecyclerView.itemAnimator = DefaultItemAnimator()
        searchResultsRecyclerView.adapter = resultAdapter

        // Retrying reloads the same network EID that was captured at setup.
        errorTryAgainButton.setOnClickListener {
            viewModel.load(networkEid)
        }

        // The view model is scoped to the activity, so it outlives this view and is shared with
        // anything else in the activity that asks for the same class.
        viewModel = ViewModelProvider(requireActivity(), viewModelFactory)
            .get(GlobalSearchResultsViewModel::class.java)

        viewModel.load(networkEid)
        viewModel.subscribe(networkEid)

        viewModel.observeUiState(viewLifecycleOwner, this)
    }

    override fun onChanged(state: GlobalSearchResultsState?) {
        if (state == null) return

        horizontalProgressBar.setVisible(state.isLoading)
        // The diff callback compares the adapter's current items, read before they are replaced,
        // with the new result list; both are treated as SearchUiModel lists.
        resultAdapter.setItemsWithDiffs(
            state.searchResults.result,
            GlobalSearchDiffUtilCallback(resultAdapter.items as List<SearchUiModel>, state.searchResults.result),
        )

        // Chips are rebuilt on every RESULT state, so each update resets the selection to the
        // first pill; the chip row is hidden when there are no pills or when the results are of
        // another type.
        if (state.searchResults.type == GlobalSearchResultsState.Results.Type.RESULT) {
            setChips(state.filterPills)
            filtersHorizontalScrollView.setVisible(state.filterPills.isNotEmpty())
        } else {
            filtersHorizontalScrollView.setVisible(false)
        }

        state.scrollToSearchResult.get(state)?.let { scrollToSearchTitle(it) }

        // An error has priority over the initial, empty and result states, and it hides every
        // other panel.
        if (state.error != null) {
            Logger.reportWarning(TAG, throwable = state.error)
            errorLinearLayout.visibility = View.VISIBLE
            searchResultsEmptyLayout.visibility = View.INVISIBLE
            searchResultsRecyclerView.visibility = View.INVISIBLE
            initialInfoFrameLayout.visibility = View.INVISIBLE
            stopEmptySearchAnimation()
        } else {
            errorLinearLayout.visibility = View.INVISIBLE
            if (state.isInitialScreen) {
                searchResultsEmptyLayout.visibility = View.INVISIBLE
                searchResultsRecyclerView.visibility = View.INVISIBLE
                initialInfoFrameLayout.visibility = View.VISIBLE
                stopEmptySearchAnimation()
            } else if (state.isEmptyContent) {
                searchResultsEmptyLayout.visibility = View.VISIBLE
                searchResultsRecyclerView.visibility = View.VISIBLE
                initialInfoFrameLayout.visibility = View.INVISIBLE
                playEmptySearchAnimation()
            } else {
                searchResultsEmptyLayout.visibility = View.INVISIBLE
                searchResultsRecyclerView.visibility = View.VISIBLE
                initialInfoFrameLayout.visibility = View.INVISIBLE
                stopEmptySearchAnimation()
            }
        }

        state.showSnackbar.get(state)?.let {
            requireActivity().makeSnackbar(it, Snackbar.LENGTH_SHORT).show()
        }

        state.requestStoragePermission.get(state)?.let {
            PermissionUtil.ensureStoragePermission(requireActivity())
        }
    }

    /**
     * Picks index 0 when the context asks for the top; otherwise it picks the first title section
     * whose type matches. When none matches, firstOrNull gives null, indexOf(null) gives -1, and
     * no scroll happens.
     */
    private fun scrollToSearchTitle(context: SearchScrollContext) {
        val index = if (context.shouldScrollToTop()) {
            0
        } else {
            val item = (resultAdapter.items as List<SearchUiModel>).firstOrNull { item ->
                item is SearchTitleSectionUiModel && item.type == context.type
            }
            (resultAdapter.items as List<SearchUiModel>).indexOf(item)
        }
        if (index != -1) {
            smoothScroller.targetPosition = index
            layoutManager.startSmoothScroll(smoothScroller)
        }
    }

    private fun playEmptySearchAnimation() {
        // This guard stops repeated empty states from restarting the intro while the animation is
        // already playing.
        if (emptySearchLottieAnimationView.isAnimating) {
            return
        }
        emptySearchLottieAnimationView.run {
            // This plays the intro segment between the "animationStart" and "loopStart" markers
            // once; the true argument makes the range include the end marker's frame.
            setMinAndMaxFrame("animationStart", "loopStart", true)
            repeatCount = 0
            playAnimation()
        }
        // After the intro part has played, keep looping the loop section
        emptySearchLottieAnimationView.removeAllAnimatorListeners()
        emptySearchLottieAnimationView.addAnimatorListener(
            onAnimationEnd = {
                emptySearchLottieAnimationView.run {
                    // From now on the animation repeats the "loopStart" to "loopEnd" segment until
                    // stopEmptySearchAnimation cancels it.
                    setMinAndMaxFrame("loopStart", "loopEnd", true)
                    repeatCount = LottieDrawable.INFINITE
                    playAnimation()
                }
            },
        )
    }

    private fun stopEmptySearchAnimation() {
        emptySearchLottieAnimationView.cancelAnimation()
    }

    private fun getStyledChipWithText(text: String): Chip {
        val chip = Chip(context)
        // A generated id gives every chip a distinct id, which ChipGroup needs in order to check a
        // chip and to report it to the listener.
        chip.id = View.generateViewId()
        chip.text = text
        chip.tintTextColor(
            chip.context.getColorCompat(R.color.black_text),
            NetworkColors.getInstance().toolbarFgColor,
        )
        chip.isCheckable = true
        chip.isChipIconVisible = false
        chip.isCloseIconVisible = false
        chip.isCheckedIconVisible = false
        chip.isChecked = false
        chip.tintBackgroundColor(
            chip.context.getColorCompat(R.color.schedule_time_background),
            NetworkColors.getInstance().toolbarBgColor,
        )
        return chip
    }

    private fun setChips(chips: List<FilterPillUiModel>) {
        // Old chips are removed first, so the group holds exactly one chip for each pill in the
        // given order.
        filtersChipGroup.removeAllViews()
        chips.forEach {
            val chip = getStyledChipWithText(it.text)
            chip.tag = it
            filtersChipGroup.addView(chip)
        }
        if (filtersChipGroup.childCount != 0) {
            // Select the first filter without notifying the listener
            val defaultFilterId = filtersChipGroup.getChildAt(0).id
            filtersChipGroup.setOnCheckedChangeListener(null)
            filtersChipGroup.check(defaultFilterId)
            // The listener is put back right after the default check, so only later taps by the
            // user select a filter and log an event; the row then scrolls back to show the first
            // chip.
            filtersChipGroup.setOnCheckedChangeListener(filterCheckListener)
            filtersHorizontalScrollView.smoothScrollTo(0, 0)
        }
    }
}
