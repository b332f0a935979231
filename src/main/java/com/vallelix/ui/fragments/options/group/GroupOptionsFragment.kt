/*
 * A bottom sheet listing a group's options in a RecyclerView built in code. The view model is
 * asked to load once per fresh creation, its UI state is rendered through a DelegatableAdapter,
 * and a tapped option is handed to the activity if it implements OptionListener before the sheet
 * closes. groupEid and networkEid are set through the argument() delegates in newInstance, before
 * the fragment is shown.
 */
package com.vallelix.ui.fragments.options.group

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.usecase.GroupOptionType
import com.vallelix.util.argument
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import nl.vallelix.socrates.R

/** The options the user has on one group; the chosen one goes to the host activity, then the sheet closes. */
class GroupOptionsFragment : BottomSheetDialogFragment() {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    private var groupEid: String by argument()
    private var networkEid: String by argument()

    private lateinit var viewModel: GroupOptionsViewModel
    private val adapter = DelegatableAdapter()

    override fun onAttach(context: Context) {
        // viewModelFactory must be injected before onCreate builds the view model from it.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this, viewModelFactory)[GroupOptionsViewModel::class.java]
        // After recreation the view model kept by ViewModelProvider still holds its state, so
        // loading happens only on first creation.
        if (savedInstanceState == null) viewModel.loadData(groupEid, networkEid)
        adapter.addDelegate(GroupOptionDelegate { option ->
            (activity as? OptionListener)?.onGroupOptionSelected(option)
            // This closes the sheet even if its state was already saved, where plain dismiss would
            // throw.
            dismissAllowingStateLoss()
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            // RecyclerView saves and restores its state, such as scroll position, only when it has
            // an id.
            id = R.id.groupOptionsList
            layoutManager = LinearLayoutManager(context)
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (view as RecyclerView).adapter = adapter
        // Observing with viewLifecycleOwner stops updates when the view is destroyed, even if the
        // fragment lives on.
        viewModel.observeUiState(viewLifecycleOwner) { adapter.setItems(it.groupOptions) }
    }

    interface OptionListener {
        fun onGroupOptionSelected(option: GroupOptionType)
    }

    companion object {
        @JvmField
        val TAG: String = GroupOptionsFragment::class.java.simpleName

        @JvmStatic
        fun newInstance(groupEid: String, networkEid: String) = GroupOptionsFragment().apply {
            this.groupEid = groupEid
            this.networkEid = networkEid
        }
    }
}
