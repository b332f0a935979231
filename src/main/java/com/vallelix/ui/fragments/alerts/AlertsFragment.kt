/*
 * Lists alerts for the stored network in a swipe-to-refresh RecyclerView, fetched through
 * GetAlertsUseCase in pages of PAGE_SIZE. onViewCreated injects, wires the adapter and the scroll
 * and refresh listeners, then loads the first page. loadAlerts raises the loading flags, and its
 * callbacks either replace or extend the adapter's items before showLoaded lowers those flags and
 * switches between the list and the empty layout. Taps reach openAlert, which picks a detail
 * activity by the embedded message's type.
 */
package com.vallelix.ui.fragments.alerts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.controller.adapter.delegates.AlertDelegate
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.visible
import com.vallelix.model.Alert
import com.vallelix.ui.activities.EventDetailActivity
import com.vallelix.ui.activities.NewsDetailActivity
import com.vallelix.ui.activities.UpdateDetailActivity
import com.vallelix.ui.activities.polls.PollDetailActivity
import com.vallelix.usecase.GetAlertsUseCase
import com.vallelix.util.LoadMoreListener
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.SharedStorageUtils
import com.vallelix.util.SpannableStringFormatter
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_simple_list.*
import nl.vallelix.socrates.R

/** The user's alerts in the active network, newest first; scrolling to the end loads the next page and a tap opens the post an alert is about. */
class AlertsFragment : Fragment() {

    @Inject
    lateinit var getAlertsUseCase: GetAlertsUseCase

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    private val adapter = DelegatableAdapter()
    private lateinit var loadMoreListener: LoadMoreListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_simple_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Injected fields are unset until here, and the loadAlerts call at the end of this method
        // reads both of them.
        AndroidSupportInjection.inject(this)

        val formatter = AlertFormatter(SpannableStringFormatter(), requireContext().applicationContext)
        adapter.addDelegate(AlertDelegate(formatter::format, ::openAlert))
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        // The next page starts before the oldest alert shown.
        loadMoreListener = LoadMoreListener(adapter) { loadAlerts(adapter.items.lastOrNull() as Alert?) }
        recyclerView.addOnScrollListener(loadMoreListener)
        // A pull passes null, so the newest page replaces everything currently shown.
        refreshLayout.setOnRefreshListener { loadAlerts(null) }
        NetworkColorUtils.setDefaultProgressBarColor(horizontalProgressBar)
        loadAlerts(null)
    }

    /** Loads the newest page when [oldestAlert] is null (replacing the list), else the page after it. */
    private fun loadAlerts(oldestAlert: Alert?) {
        // Without a stored network the method returns before any loading flag or the progress bar
        // is set.
        val networkEid = sharedStorageUtils.networkEid ?: return
        // isLoading stays true until showLoaded clears it, whichever callback arrives.
        loadMoreListener.isLoading = true
        horizontalProgressBar.visible = true
        getAlertsUseCase.getAlerts(networkEid, oldestAlert, PAGE_SIZE, object : GetAlertsUseCase.Listener {
            override fun onSuccess(listItems: List<Alert>, isLastPage: Boolean) {
                // The callback can come after the view is gone; the synthetic view properties used
                // below need a live view, so the result is dropped.
                if (view == null) return
                // E.g. with 20 alerts shown and a next page of 20, the adapter holds 40; with a
                // null oldestAlert the old items are left out, so a refresh shows only the new
                // page.
                adapter.items = ((if (oldestAlert == null) emptyList() else adapter.items) + listItems).toMutableList()
                // After the last page has arrived, scrolling to the end loads nothing more.
                loadMoreListener.hasMore = !isLastPage
                showLoaded()
            }

            override fun onFailure(exception: Throwable) {
                if (view == null) return
                showLoaded()
                ErrorHandler.handleError(activity, exception)
            }
        })
    }

    private fun showLoaded() {
        loadMoreListener.isLoading = false
        horizontalProgressBar.visible = false
        refreshLayout.isRefreshing = false
        // After each load exactly one of the list and the empty layout is visible.
        recyclerView.visible = adapter.items.isNotEmpty()
        emptyLayout.visible = adapter.items.isEmpty()
    }

    /** Alerts that carry a message open its detail screen; the others open nothing. */
    private fun openAlert(alert: Alert) {
        val networkEid = sharedStorageUtils.networkEid ?: return
        // Alerts with no embedded message open nothing, as do message types not matched below.
        val message = alert.embedded?.message ?: return
        val intent = when (message.messageType) {
            "update" -> UpdateDetailActivity.getIntent(requireContext(), networkEid, message.eid, false)
            "news" -> NewsDetailActivity.getIntent(requireContext(), networkEid, message.eid, false)
            "poll" -> PollDetailActivity.getIntent(requireContext(), networkEid, message.eid, false)
            "event" -> EventDetailActivity.getIntent(requireContext(), networkEid, message.eid, false)
            else -> return
        }
        startActivity(intent)
    }

    companion object {
        /**
         * Number of alerts asked for in each request.
         */
        private const val PAGE_SIZE = 20
    }
}
