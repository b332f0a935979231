/*
 * Shows the task list in a RecyclerView with pull-to-refresh, driven by TasksViewModel. On view
 * creation the fragment is injected and the adapter gets a TaskDelegate. The delegate's callbacks
 * either change a task's status or open its assignee list. View models then come from the
 * activity's provider, the fragment subscribes to state and starts a load, and it sends its screen
 * configuration to a FragmentBridgeViewModel if the host supports one. Every TasksState arrives in
 * onChanged, which handles one-shot events first and then shows either the items or the empty
 * view.
 */
package com.vallelix.ui.fragments.tasks

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.controller.adapter.delegates.TaskDelegate
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.ViewUtils
import com.vallelix.extensions.makeSnackbar
import com.vallelix.ui.CommonDiffUtilCallback
import com.vallelix.ui.activities.ActivityConfiguration
import com.vallelix.ui.activities.users.UserListActivity
import com.vallelix.ui.models.TaskUiModel
import com.vallelix.ui.state.UiStateRender
import com.vallelix.ui.view.FabState
import com.vallelix.viewmodel.BridgeViewModel
import com.vallelix.viewmodel.FragmentBridgeViewModel
import com.vallelix.viewmodel.tasks.TasksState
import com.vallelix.viewmodel.tasks.TasksViewModel
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import nl.vallelix.vallelix.R

class TasksFragment : Fragment(), UiStateRender<TasksState>, Observer<TasksState> {
    companion object {
        /**
         * JvmField exposes FULL_TAG to Java callers as a static field; it holds the fully
         * qualified class name.
         */
        @JvmField
        val FULL_TAG: String = TasksFragment::class.java.name
    }

    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    lateinit var viewModel: TasksViewModel
    /**
     * Stays null unless the host activity implements BridgeViewModel, so every use goes through a
     * safe call.
     */
    private var fragmentBridgeViewModel: FragmentBridgeViewModel? = null
    /**
     * Created once per fragment instance and attached to the RecyclerView each time the view is
     * created.
     */
    private val adapter = DelegatableAdapter();

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(nl.vallelix.socrates.R.layout.fragment_tasks, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Injection happens here, before initViewModel reads viewModelsFactory; initViewModel must
        // in turn run before viewModel is observed or loaded, since it is lateinit.
        AndroidSupportInjection.inject(this)

        requireView().findViewById<RecyclerView>(R.id.tasksRecyclerView).apply {
            layoutManager = LinearLayoutManager(activity)
            itemAnimator = DefaultItemAnimator()
            adapter = this@TasksFragment.adapter
        }

        // The first callback receives a message id and a new status and forwards them to the view
        // model; the second opens UserListActivity with the assignees of that message.
        adapter.addDelegate(TaskDelegate(
            { messageEid, status -> viewModel.updateTaskStatus(messageEid, status) },
            { messageEid ->
                startActivity(UserListActivity.getTaskAssigneesIntent(requireContext(), messageEid))
            }
        ))

        initViewModel()

        // Tied to viewLifecycleOwner, so onChanged stops receiving states once the view is
        // destroyed.
        viewModel.observeUiState(viewLifecycleOwner, this)
        viewModel.loadData()

        // Reports this screen's id and configuration to the host; does nothing when there is no
        // bridge view model.
        fragmentBridgeViewModel?.updateActivityConfiguration(nl.vallelix.socrates.R.id.tasksScreen, getActivityConfiguration())

        // A pull starts a reload; the spinner is switched off again by onChanged through
        // state.isLoading.
        requireView().findViewById<SwipeRefreshLayout>(R.id.pullToRefreshLayout).setOnRefreshListener {
            viewModel.loadData()
        }
    }

    override fun onChanged(state: TasksState?) {
        // A null state clears the list and shows the empty view without touching any other widget.
        if (state == null) {
            showEmptyView()
            return
        }

        // One-shot values are consumed when read, so each is read once
        val error = state.error[state]
        // Errors go to ErrorHandler with the activity, and rendering continues afterwards.
        if (error != null) ErrorHandler.handleError(requireActivity(), error)

        if (state.newInformationAvailable[state] != null) {
            // The indefinite snackbar stays until it is dismissed; its action triggers a reload.
            requireActivity().makeSnackbar(nl.vallelix.socrates.R.string.TASKS_REFRESH_CTA, Snackbar.LENGTH_INDEFINITE).apply {
                setAction(nl.vallelix.socrates.R.string.ACTION_VIEW) { viewModel.loadData() }
                show()
            }
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.pullToRefreshLayout).apply {
            isRefreshing = state.isLoading
        }

        if (state.resetScrollPosition[state] != null) {
            requireView().findViewById<RecyclerView>(R.id.tasksRecyclerView).smoothScrollToPosition(0)
        }

        if (state.refreshUi[state] != null) {
            // Rebinds every row without diffing, independent of the item update below.
            adapter.notifyDataSetChanged()
        }

        // Non-empty items are diffed into the adapter. If the list is empty and not loading, the
        // empty view appears. If it is empty while loading, nothing changes, so the previous list
        // stays until the load ends.
        if (state.items.isNotEmpty())
            showContent(state.items)
        else if (state.items.isEmpty() && !state.isLoading)
            showEmptyView()
    }

    private fun initViewModel() {
        val activity = requireActivity()
        val vmProvider = ViewModelProvider(activity, viewModelsFactory)
        if (activity is BridgeViewModel)
            fragmentBridgeViewModel = vmProvider.get(FragmentBridgeViewModel::class.java)

        viewModel = vmProvider.get(TasksViewModel::class.java)
    }

    private fun showEmptyView() {
        adapter.setItems(emptyList())
        ViewUtils.setVisible(requireView().findViewById(R.id.emptyViewLayout), true)
    }

    private fun showContent(list: List<TaskUiModel>) {
        // The old items are read before setItemsWithDiffs, so the diff callback compares the
        // previous list with the new one.
        val oldItems = adapter.items
        adapter.setItemsWithDiffs(list, CommonDiffUtilCallback(oldItems, list))

        ViewUtils.setVisible(requireView().findViewById(R.id.emptyViewLayout), false)
    }

    private fun getActivityConfiguration(): ActivityConfiguration =
        ActivityConfiguration(
            getString(nl.vallelix.socrates.R.string.TASKS_TITLE),
            4f,
            FabState.NONE,
            false,
            false
        )
}
