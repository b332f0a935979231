/*
 * Shows a paged list of new features for the network whose id is stored in the fragment's
 * arguments. onViewCreated sets up the adapter, the scroll-driven LoadMoreListener and the
 * RecyclerView. It then gets the view model, observes it and asks for the first load. Each
 * NewFeaturesState emitted afterwards is diffed into the adapter and also updates the listener's
 * paging flags, error handling and the progress bar. The listener and adapter must exist before
 * observation starts, because onChanged reads the lateinit loadMoreListener.
 */
package com.vallelix.ui.activities.featureannouncements.newfeatures

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.getColorCompat
import com.vallelix.extensions.setVisible
import com.vallelix.ui.CommonDiffUtilCallback
import com.vallelix.ui.DividerItemDecoration
import com.vallelix.ui.activities.featureannouncements.FeatureAnnouncementsActivity
import com.vallelix.util.LoadMoreListener
import com.vallelix.util.argument
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import nl.vallelix.vallelix.R

class NewFeaturesFragment : Fragment(), Observer<NewFeaturesState> {

    lateinit var viewModel: NewFeaturesViewModel

    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    private val newFeaturesAdapter = DelegatableAdapter()
    private lateinit var loadMoreListener: LoadMoreListener

    /**
     * Read and written through the argument() delegate; newInstance assigns it before the fragment
     * is shown, and every load, subscribe and click passes it on.
     */
    private var networkEid: String by argument()

    override fun onAttach(context: Context) {
        // Injection runs before super.onAttach so viewModelsFactory is set by the time
        // onViewCreated builds the view model.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(nl.vallelix.socrates.R.layout.fragment_new_features, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tapping a feature opens the announcements screen for that feature's eid within the same
        // network, passing false as the last argument.
        newFeaturesAdapter.addDelegate(NewFeatureDelegate { newFeature ->
            startActivity(FeatureAnnouncementsActivity.getIntent(requireContext(), networkEid, newFeature.eid, false))
        })

        // The offset for the next page is the count of items already shown, e.g. 20 listed items
        // request loadMore(networkEid, 20).
        loadMoreListener = LoadMoreListener(newFeaturesAdapter) {
            viewModel.loadMore(networkEid, newFeaturesAdapter.items.size)
        }

        with(requireView().findViewById<RecyclerView>(R.id.newFeaturesRecyclerView)) {
            layoutManager = LinearLayoutManager(requireContext())
            itemAnimator = DefaultItemAnimator()
            setHasFixedSize(true)
            adapter = newFeaturesAdapter

            val dividerItemDecoration = DividerItemDecoration(
                requireContext(),
                nl.vallelix.socrates.R.id.newFeatureReleaseDateTextView
            )
            // The divider may be null, so it is tinted only when present.
            dividerItemDecoration.divider?.setTint(requireContext().getColorCompat(nl.vallelix.socrates.R.color.grey_600))

            addItemDecoration(dividerItemDecoration)
            addOnScrollListener(loadMoreListener)
        }

        // Observing with viewLifecycleOwner stops updates once the view is destroyed; load and
        // subscribe are called only after the observer is attached.
        viewModel = ViewModelProvider(this, viewModelsFactory).get(NewFeaturesViewModel::class.java)
        viewModel.observeUiState(viewLifecycleOwner, this)
        viewModel.load(networkEid)
        viewModel.subscribe(networkEid)
    }

    override fun onChanged(newFeaturesState: NewFeaturesState?) {
        // A null state is ignored and leaves the list unchanged.
        newFeaturesState ?: return

        // The current items are captured before replacement so the diff compares the old list with
        // the new one.
        val items = newFeaturesAdapter.items

        newFeaturesAdapter.setItemsWithDiffs(
            newFeaturesState.newFeatures,
            CommonDiffUtilCallback(items, newFeaturesState.newFeatures)
        )

        loadMoreListener.apply {
            // Once isLastPage is true, hasMore turns false and scrolling no longer triggers
            // loadMore until a later state clears it.
            hasMore = !newFeaturesState.isLastPage
            isLoading = newFeaturesState.isLoading
        }

        // ErrorHandler is called only when error.get returns a non-null value for this state.
        newFeaturesState.error.get(newFeaturesState)?.let { ErrorHandler.handleError(requireActivity(), it) }
        requireView().findViewById<ProgressBar>(R.id.horizontalProgressBar).setVisible(newFeaturesState.isLoading)
    }

    companion object {
        fun newInstance(networkEid: String): NewFeaturesFragment {
            return NewFeaturesFragment().apply { this.networkEid = networkEid }
        }
    }
}
