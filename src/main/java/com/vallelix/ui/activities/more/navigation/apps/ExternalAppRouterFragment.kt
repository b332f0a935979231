/*
 * When its view is created, the fragment asks its view model to open the app named by its appEid
 * argument, then reacts to each state the view model emits. Dagger fills in the factory and the
 * navigation service in onAttach, before onViewCreated reads them. A pending NavigateToExternalApp
 * value is passed to the navigation service, and then the host activity is finished. A pending
 * error is shown through ErrorHandler.
 */
package com.vallelix.ui.activities.more.navigation.apps

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.vallelix.error.ErrorHandler
import com.vallelix.service.NavigationService
import com.vallelix.util.argument
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import nl.vallelix.socrates.R

class ExternalAppRouterFragment : Fragment(R.layout.fragment_external_app_router), Observer<ExternalAppRouterState> {

    @Inject
    lateinit var viewModelProviderFactory: ViewModelProvider.Factory

    @Inject
    lateinit var navigationService: NavigationService

    private lateinit var viewModel: ExternalAppRouterViewModel
    private var appEid by argument<String>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewModel()
        viewModel.observeUiState(this, this)
        viewModel.openApp(appEid)
    }

    private fun initViewModel() {
        viewModel = ViewModelProvider(this, viewModelProviderFactory)[ExternalAppRouterViewModel::class.java]
    }

    override fun onAttach(context: Context) {
        // Injection has to come before onViewCreated, because the lateinit factory and service
        // would throw if they were read while still unset.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onChanged(state: ExternalAppRouterState?) {
        // The Observer contract allows a null state, and a null state is ignored.
        if (state == null) return
        // Each one-shot value is consumed once per state
        val navigateTo = state.navigateTo[state]
        if (navigateTo is NavigateToExternalApp) {
            navigationService.navigateToApp(
                requireActivity(),
                navigateTo.networkEid,
                navigateTo.entry,
                navigateTo.name,
            )
            // Finishing right after handing off means the router activity does not stay open
            // behind the launched app.
            requireActivity().finish()
        }
        state.error[state]?.let {
            ErrorHandler.handleError(requireActivity(), it)
        }
    }
}
