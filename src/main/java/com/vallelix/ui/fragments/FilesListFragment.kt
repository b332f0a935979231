/*
 * Shows one folder's files as a paged RecyclerView list, driven by the states that
 * FilesListViewModel emits. onViewCreated wires the adapter, scroll listener and view model, then
 * asks the view model to load the folder given in the arguments. Each FilesListState redraws the
 * progress bar, items, empty view and folder header, and reacts to its event fields: snackbar,
 * slide animation, error, opening images or a subfolder, and the storage permission. With
 * hasSearch, terms from the activity-scoped SearchViewModel pass through a debouncer before
 * reloading, and the isLoading and hasMore flags are shared between state handling and the scroll
 * listener.
 */
package com.vallelix.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils

import androidx.annotation.AnimRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.controller.adapter.delegates.FileDelegate
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.emptyToNull
import com.vallelix.extensions.makeSnackbar
import com.vallelix.extensions.visible
import com.vallelix.ui.activities.FullscreenImageActivity
import com.vallelix.ui.activities.users.FilesActivity
import com.vallelix.ui.activities.users.SearchActivity
import com.vallelix.ui.state.UiState
import com.vallelix.ui.state.search.SearchUiState
import com.vallelix.ui.view.Debouncer
import com.vallelix.util.argument
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.PermissionUtil
import com.vallelix.viewmodel.files.FilesListState
import com.vallelix.viewmodel.files.FilesListViewModel
import com.vallelix.viewmodel.search.SearchViewModel

import dagger.android.support.AndroidSupportInjection

import javax.inject.Inject

import kotlinx.android.synthetic.main.fragment_file_list.*

import nl.vallelix.socrates.R

class FilesListFragment : Fragment() {
    companion object {
        @JvmStatic
        fun newInstance(
            parentFolderEid: String,
            hasSearch: Boolean = false
        ) =
            FilesListFragment().apply {
                this.parentFolderEid = parentFolderEid
                this.hasSearch = hasSearch
            }
    }

    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    private var parentFolderEid: String? by argument()
    private var hasSearch: Boolean by argument()

    private lateinit var viewModel: FilesListViewModel
    private lateinit var adapter: DelegatableAdapter
    private var searchQuery: String? = null

    /**
     * Set true by the scroll listener as soon as it asks for a page, and overwritten by each
     * incoming state, so scrolling cannot fire a second request while one is pending.
     */
    private var isLoading = false
    private var hasMore = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_file_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before viewModelsFactory is read when the view model is created below.
        AndroidSupportInjection.inject(this)

        val verticalLayoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = verticalLayoutManager
        adapter = DelegatableAdapter().apply {
            // The click lambda reads viewModel only when a file is tapped, so it can be built here
            // before viewModel is assigned.
            this.addDelegate(FileDelegate { fileUiModel -> viewModel.onFileClicked(fileUiModel, hasSearch) })
        }
        recyclerView.adapter = adapter
        setupLoadMoreListener(verticalLayoutManager)

        NetworkColorUtils.setDefaultProgressBarColor(horizontalProgressBar)
        rootFolderContainer.setOnClickListener { viewModel.parentFolderClicked() }
        // Scoped to this fragment, while the search view model below is scoped to the activity, so
        // it receives the host's search events.
        viewModel = ViewModelProvider(this, viewModelsFactory).get(FilesListViewModel::class.java)
        viewModel.observeUiState(this) { handleFilesState(it) }
        // The null second argument is also used by setRootFolder, so both load the folder without
        // a query.
        viewModel.initFiles(parentFolderEid, null)
        if (hasSearch) {
            ViewModelProvider(requireActivity(), viewModelsFactory).get(SearchViewModel::class.java).observeUiState(this) { handleSearchState(it) }
            emptyContentTitleTextView.setText(R.string.NO_DATA_SEARCH_TITLE)
            emptyContentDescriptionTextView.setText(R.string.GENERIC_SEARCH_NOTHING_FOUND)
            emptyContentImageView.setImageResource(R.drawable.empty_search)
        }

        // Ties the debouncer to the view's lifecycle rather than the fragment's.
        viewLifecycleOwner.lifecycle.addObserver(searchDebouncer)
        setHasOptionsMenu(true)
    }

    /** The host's search action searches this folder and its subfolders. */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val folderEid = viewModel.rootFolderEid
        // Falls through to the default handling for other menu items, or while the view model has
        // no root folder yet.
        if (item.itemId != R.id.action_search || folderEid == null) return super.onOptionsItemSelected(item)
        startActivity(SearchActivity.getFilesSearchIntent(requireContext(), viewModel.networkEid, folderEid))
        return true
    }

    /**
     * onActivated stores the query so that later pages are fetched with the same filter, then
     * reloads the first page, passing the term through emptyToNull.
     */
    private val searchDebouncer = object : Debouncer<String?>(400L) {
        override fun onActivated(query: String?) {
            searchQuery = query
            viewModel.loadFiles(query?.emptyToNull())
        }
    }

    private fun handleSearchState(state: UiState) = when (state) {
        is SearchUiState -> when (state) {
            // A cleared search is debounced as null, which reloads the folder without a filter.
            SearchUiState.ClearedSearch -> searchDebouncer.debounce(null)
            is SearchUiState.Search -> searchDebouncer.debounce(state.searchTerm)
            else -> Unit
        }
        else -> Unit
    }

    /**
     * Returns the result of ensureStoragePermission only when the state asks for storage
     * permission; otherwise it returns null, including for a null state, which leaves the view
     * unchanged.
     */
    private fun handleFilesState(state: FilesListState?): Boolean? {
        if (state == null) {
            return null
        }
        isLoading = state.isLoading
        hasMore = !state.isLastPage
        horizontalProgressBar.visible = state.isLoading
        // The adapter receives a mutable copy, so the state's own list is not handed to it.
        adapter.items = state.items.toMutableList()

        val snackbarType = state.showSnackbar.get(state)
        val snackbarMessage = when (snackbarType) {
            FilesListState.SnackbarType.DOWNLOAD_STARTED -> getString(R.string.DOWNLOAD_STARTED)
            else -> null
        }
        snackbarMessage?.let { message ->
            requireActivity().makeSnackbar(message, Snackbar.LENGTH_SHORT).show()
        }

        recyclerView.visible = state.items.isNotEmpty()
        // Hidden while loading, so the empty message does not flash before the first page arrives.
        emptyViewLayout.visible = state.items.isEmpty() && !state.isLoading

        rootFolderNameTextView.text = state.parentFolderName
        // A null parentFolderName hides the header, and onBackPressed uses that visibility to tell
        // whether there is a folder to go up to.
        rootFolderContainer.visible = state.parentFolderName != null

        val navigationAction = state.navigation.get(state)
        navigationAction?.run { playAnimation(this) }

        state.error.get(state)?.run {
            ErrorHandler.handleError(requireActivity(), this)
        }

        state.openImagesScreen.get(state)?.run {
            val startIntent = FullscreenImageActivity.getStartIntent(requireContext(), selectedPosition, imageUrls, imageNames)
            startActivity(startIntent)
        }

        state.openFolderScreen.get(state)?.run {
            val intent = FilesActivity.getIntent(requireContext(), folderEid, folderName)
            startActivity(intent)
        }

        return state.requestStoragePermission.get(state)?.run {
            PermissionUtil.ensureStoragePermission(requireActivity())
        }
    }

    private fun setupLoadMoreListener(layoutManager: LinearLayoutManager) {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (!isLoading && hasMore) {
                    val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                    // Request the next page once the last visible item is within 5 of the end
                    if (lastVisibleItem >= adapter.items.size - 5) {
                        isLoading = true
                        viewModel.loadMore(adapter.items.size, searchQuery)
                    }
                }
            }
        })
    }

    private fun playAnimation(animationDirection: FilesListState.NavigationAction) {
        @AnimRes val animationId = when (animationDirection) {
            // IN uses the slide from the right, and OUT the slide from the left.
            FilesListState.NavigationAction.IN -> R.anim.quick_slide_in_from_right
            FilesListState.NavigationAction.OUT -> R.anim.quick_slide_in_from_left
        }
        val animation = AnimationUtils.loadAnimation(context, animationId)
        // Only views that are currently shown are animated, so the empty view and the list each
        // animate only when visible.
        if (fileListContentView.visibility == View.VISIBLE) {
            fileListContentView.startAnimation(animation)
        }
        if (emptyViewLayout.visibility == View.VISIBLE) {
            emptyViewLayout.startAnimation(animation)
        }
    }

    /**
     * Returns false after going up one folder, so the back press is handled here; it returns true
     * when no folder header is shown and back handling is left to the caller.
     */
    fun onBackPressed(): Boolean {
        if (rootFolderContainer.visible) {
            viewModel.parentFolderClicked()
            return false
        }
        return true
    }

    /**
     * Reloads the list from the given folder without a query, the same way onViewCreated starts
     * from the argument folder.
     */
    fun setRootFolder(rootFolderEid: String) {
        viewModel.initFiles(rootFolderEid, null)
    }
}
