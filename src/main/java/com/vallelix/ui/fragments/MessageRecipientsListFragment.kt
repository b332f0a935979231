/*
 * Shows a paged, pull-to-refresh list of the recipients of one message, and opens a user or group
 * screen when a row is tapped. Each state from the view model sets the progress bar, refresh
 * spinner, adapter items, empty view and error display. Scrolling near the end asks the view model
 * for the next page, using the number of items already shown as the offset. The isLoading and
 * hasMore flags are shared between the state handler and the scroll listener.
 */
package com.vallelix.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.controller.adapter.delegates.RecpientItemDelegate
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.setVisible
import com.vallelix.model.domain.RecipientModel
import com.vallelix.ui.CommonDiffUtilCallback
import com.vallelix.ui.activities.GroupActivity
import com.vallelix.ui.activities.profile.user.UserActivity
import com.vallelix.ui.models.RecipientItemUiModel
import com.vallelix.usecase.StringProvider
import com.vallelix.util.argument
import com.vallelix.util.setDefaultProgressBarColor
import com.vallelix.viewmodel.recipeints.MessageRecipientsListState
import com.vallelix.viewmodel.recipeints.MessageRecipientsListViewModel
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_simple_list.*
import nl.vallelix.socrates.R

// Start loading the next page when the last visible item is this close to the end of the list
private const val DEFAULT_LOAD_MORE_THRESHOLD = 5

class MessageRecipientsListFragment : Fragment() {

    companion object {
        @JvmStatic
        fun newInstance(networkEid: String, messageEid: String): MessageRecipientsListFragment {
            val recipientsListFragment = MessageRecipientsListFragment()
            recipientsListFragment.networkEid = networkEid
            recipientsListFragment.messageEid = messageEid

            return recipientsListFragment
        }
    }

    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory
    @Inject
    lateinit var stringProvider: StringProvider

    private lateinit var viewModel: MessageRecipientsListViewModel

    private lateinit var adapter: DelegatableAdapter

    private var networkEid: String by argument()
    private var messageEid: String by argument()

    /**
     * Mirror the latest state so the scroll listener can skip load-more while a load is pending or
     * after the last page.
     */
    private var isLoading = false
    private var hasMore = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_simple_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AndroidSupportInjection.inject(this)

        // The listener reads viewModel lazily, so it is safe to register it before viewModel is
        // assigned below.
        refreshLayout.setOnRefreshListener {
            viewModel.loadRecipients(networkEid, messageEid)
        }

        val layoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = layoutManager
        adapter = setupAdapter()
        recyclerView.adapter = adapter

        setupLoadMoreListener(layoutManager)

        horizontalProgressBar.setDefaultProgressBarColor()

        viewModel = ViewModelProvider(this, viewModelsFactory)[MessageRecipientsListViewModel::class.java]
        viewModel.observeUiState(this) { state -> handleRecipientsState(state) }

        // The observer is registered first, so states produced by this initial load reach
        // handleRecipientsState.
        viewModel.initRecipients(networkEid, messageEid)
    }

    private fun handleRecipientsState(state: MessageRecipientsListState?) =
        state?.let {
            isLoading = state.isLoading
            hasMore = !state.isLastPage

            horizontalProgressBar.setVisible(state.isLoading)
            // This can only switch the spinner off, once loading finishes; non-refresh loads never
            // switch it on.
            refreshLayout.isRefreshing = refreshLayout.isRefreshing && state.isLoading
            // The diff compares the adapter's current items with the new list.
            adapter.setItemsWithDiffs(state.items, CommonDiffUtilCallback(adapter.items, state.items))

            recyclerView.setVisible(state.items.isNotEmpty())
            // Hidden while loading, so the empty view does not show during the first fetch.
            emptyLayout.setVisible(state.items.isEmpty() && !state.isLoading)

            // Any error carried by the state goes to ErrorHandler with the hosting activity.
            state.error.get(state)?.let { ErrorHandler.handleError(requireActivity(), it) }
        }

    private fun setupAdapter() = DelegatableAdapter().apply {
        addDelegate(RecpientItemDelegate { onRecipientClicked(it) })
    }

    private fun setupLoadMoreListener(layoutManager: LinearLayoutManager) {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (!isLoading && hasMore) {
                    val lastVisibleIndex = layoutManager.findLastVisibleItemPosition()
                    // With 40 items and a threshold of 5, this fires once the last visible index
                    // reaches 35.
                    if (lastVisibleIndex >= adapter.items.size - DEFAULT_LOAD_MORE_THRESHOLD) {
                        // Set at once so later scroll callbacks do not send duplicate requests
                        // before the next state arrives.
                        isLoading = true
                        // The current item count is the offset of the next page.
                        viewModel.loadMore(networkEid, messageEid, adapter.items.size)
                    }
                }
            }
        })
    }

    private fun onRecipientClicked(model: RecipientItemUiModel) {
        // Types other than USER and GROUP are ignored.
        if (model.type == RecipientModel.Type.USER) {
            val intent = UserActivity.getStartIntent(context, networkEid, model.eid)
            requireContext().startActivity(intent)
        } else if (model.type == RecipientModel.Type.GROUP) {
            val intent = GroupActivity.getStartIntent(context, networkEid, model.eid)
            startActivity(intent)
        }
    }
}
