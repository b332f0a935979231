/*
 * Shows a group's featured links and files in one list, or else a loading, error or empty layout.
 * onViewCreated registers a row delegate for each item kind, gets the view models from the
 * activity scope, observes the featured state and then asks for the data for groupEid. Each state
 * first triggers its pending events (a download-failed snackbar, opening a URL, an invalid-URL
 * snackbar). It then shows exactly one of the four layouts. The screen's activity configuration
 * goes to the bridge view model when there is one, and to any receiver that calls
 * onUpdateRequired.
 */
package com.vallelix.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.snackbar.Snackbar
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.controller.adapter.delegates.DividerDelegate
import com.vallelix.controller.adapter.delegates.FileDelegate
import com.vallelix.controller.adapter.delegates.LinkDelegate
import com.vallelix.controller.adapter.delegates.Title
import com.vallelix.controller.adapter.delegates.TitleDelegate
import com.vallelix.extensions.ViewUtils
import com.vallelix.extensions.toUri
import com.vallelix.ui.activities.ActivityConfiguration
import com.vallelix.ui.activities.ActivityConfigurationReceiver
import com.vallelix.ui.activities.SimpleFragmentContainerActionListener
import com.vallelix.ui.models.FileUiModel
import com.vallelix.ui.state.UiStateRender
import com.vallelix.ui.view.FabState
import com.vallelix.util.PermissionUtil
import com.vallelix.util.argumentOrNull
import com.vallelix.viewmodel.BridgeViewModel
import com.vallelix.viewmodel.FragmentBridgeViewModel
import com.vallelix.viewmodel.featured.FeaturedState
import com.vallelix.viewmodel.featured.FeaturedViewModel
import com.vallelix.viewmodel.featured.LinkUiModel
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_featured.*
import nl.vallelix.socrates.R

/**
 * Acts as its own observer, so onChanged is the single entry point for every state update.
 */
class FeaturedFragment : Fragment(), UiStateRender<FeaturedState>, Observer<FeaturedState>, SimpleFragmentContainerActionListener {

    companion object {
        @JvmField
        val FULL_TAG: String = FeaturedFragment::class.java.name

        @JvmStatic
        fun groupFeatured(groupEid: String): FeaturedFragment {
            return FeaturedFragment().apply { this.groupEid = groupEid }
        }
    }

    /**
     * Stays null unless the hosting activity is a BridgeViewModel, in which case the configuration
     * push at the end of onViewCreated is skipped.
     */
    private var fragmentBridgeViewModel: FragmentBridgeViewModel? = null
    lateinit var viewModel: FeaturedViewModel
    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    private var groupEid: String? by argumentOrNull()
    private val adapter = DelegatableAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_featured, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before initViewModel, which reads the injected viewModelsFactory.
        AndroidSupportInjection.inject(this)

        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = adapter

        requireActivity().let {
            adapter.addDelegate(DividerDelegate(it))
            // Starts a download only when the storage-permission check returns true; otherwise the
            // click does nothing here.
            adapter.addDelegate(FileDelegate {
                if (PermissionUtil.ensureStoragePermission(requireActivity())) {
                    viewModel.downloadFile(it)
                }
            })
            adapter.addDelegate(LinkDelegate(it) {
                viewModel.openLink(it)
            })
            adapter.addDelegate(TitleDelegate(it))
        }

        // Assigns the lateinit viewModel, so it must come before the retry listener can fire and
        // before the state is observed.
        initViewModel()

        retryButton.setOnClickListener {
            viewModel.loadData(groupEid)
        }

        // Tied to viewLifecycleOwner, so updates stop when the view is destroyed and the synthetic
        // view references are no longer touched.
        viewModel.observeUiState(viewLifecycleOwner, this)
        viewModel.initFeatured(groupEid)
        fragmentBridgeViewModel?.updateActivityConfiguration(R.id.featuredScreen, getActivityConfiguration())
    }

    /**
     * Handles events before choosing the layout. Content wins over the flags: a state with items
     * that is still loading (isEmpty false, isLoading true) keeps the list visible, and the
     * loading view appears only when there is nothing to show.
     */
    override fun onChanged(state: FeaturedState?) {
        state?.let { s ->
            s.fileDownloadFailed.get(s)?.let {
                Snackbar.make(requireNotNull(view), R.string.ERROR_DOWNLOAD_FAILED, Snackbar.LENGTH_SHORT).show()
            }

            s.navigateToUrl.get(s)?.let {
                val intent = Intent(Intent.ACTION_VIEW, it.toUri())
                requireActivity().startActivity(intent)
            }

            s.nonValidUrl.get(s)?.let {
                Snackbar.make(requireNotNull(view), R.string.GENERAL_ERROR_DESCRIPTION, Snackbar.LENGTH_SHORT).show()
            }

            when {
                !s.isEmpty -> showContent(s.files, s.links)
                s.isLoading -> showLoadingView()
                s.isError -> showErrorView()
                else -> showEmptyView()
            }
        } ?: run {
            // A null state is treated the same as loaded with no items.
            showEmptyView()
        }
    }

    private fun initViewModel() {
        requireActivity().let {
            // Scoped to the activity, so the view models are shared with the activity and its
            // other fragments and outlive this fragment's view.
            val viewModelProvider = ViewModelProvider(it, viewModelsFactory)
            if (it is BridgeViewModel) {
                fragmentBridgeViewModel = viewModelProvider[FragmentBridgeViewModel::class.java]
            }

            viewModel = viewModelProvider[FeaturedViewModel::class.java]
        }
    }

    /**
     * Builds one flat list of rows. With 2 links and 3 files it gives Title, 2 links, Divider,
     * Title, 3 files, 8 rows in all. With only links it gives Title and the links, with no
     * divider.
     */
    private fun showContent(files: List<FileUiModel>, links: List<LinkUiModel>) {
        val adapterContent = mutableListOf<Any>()

        if (links.isNotEmpty()) {
            adapterContent.add(Title(getString(R.string.FEATURED_LINKS_TITLE)))
        }
        adapterContent.addAll(links)
        if (links.isNotEmpty() && files.isNotEmpty()) {
            adapterContent.add(DividerDelegate.Divider)
        }
        if (files.isNotEmpty()) {
            adapterContent.add(Title(getString(R.string.FEATURED_FILES_TITLE)))
        }
        adapterContent.addAll(files)

        // Passes a read-only copy, so the adapter never sees later changes to adapterContent.
        adapter.setItems(adapterContent.toList())

        ViewUtils.setVisible(recyclerView, true)
        ViewUtils.setVisible(errorLayout, false)
        ViewUtils.setVisible(loadingLayout, false)
        ViewUtils.setVisible(emptyLayout, false)
    }

    /**
     * Each show function makes exactly one of the four layouts visible and hides the other three.
     */
    private fun showErrorView() {
        ViewUtils.setVisible(errorLayout, true)
        ViewUtils.setVisible(loadingLayout, false)
        ViewUtils.setVisible(recyclerView, false)
        ViewUtils.setVisible(emptyLayout, false)
    }

    private fun showLoadingView() {
        ViewUtils.setVisible(loadingLayout, true)
        ViewUtils.setVisible(errorLayout, false)
        ViewUtils.setVisible(recyclerView, false)
        ViewUtils.setVisible(emptyLayout, false)
    }

    private fun showEmptyView() {
        ViewUtils.setVisible(emptyLayout, true)
        ViewUtils.setVisible(errorLayout, false)
        ViewUtils.setVisible(loadingLayout, false)
        ViewUtils.setVisible(recyclerView, false)
    }

    /**
     * Gives the receiver the same configuration that onViewCreated pushes to the bridge view
     * model.
     */
    override fun onUpdateRequired(receiver: ActivityConfigurationReceiver) {
        receiver.update(getActivityConfiguration())
    }

    private fun getActivityConfiguration(): ActivityConfiguration {
        // Built again on each call. getString needs the fragment to be attached, so this must not
        // run after detach.
        return ActivityConfiguration(
            getString(R.string.FEATURED_SCREEN_TITLE),
            4.0f,
            FabState.NONE,
            false,
            false
        )
    }
}
