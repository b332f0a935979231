/*
 * Shows a terms-of-use prompt for a network whose terms are still pending. getInstance stores the
 * network id, network name, optional terms name and cancel behaviour through argument delegates.
 * Injection in onAttach must come before onCreate, which builds the view model from the injected
 * factory and starts observing it. onCreateDialog asks the view model to load the terms name, and
 * onChanged swaps the dialog between a spinner and the formatted message. Continue opens the
 * acceptance activity through the host activity, while dismiss can reset the network selection.
 */
package com.vallelix.ui.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.vallelix.service.NavigationService
import com.vallelix.ui.activities.legaldocuments.TermsOfUseAcceptanceActivity
import com.vallelix.ui.state.UiState
import com.vallelix.ui.state.UiStateRender
import com.vallelix.ui.state.tos.TermsOfUseUiState
import com.vallelix.util.SharedStorageUtils
import com.vallelix.util.argument
import com.vallelix.util.argumentOrNull
import com.vallelix.viewmodel.tos.TermsOfUseViewModel
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import nl.vallelix.socrates.R

class TosDialogFragment : DialogFragment(),
    UiStateRender<UiState>,
    Observer<UiState> {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var navigationService: NavigationService

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    private lateinit var termsOfUseViewModel: TermsOfUseViewModel
    /**
     * Called from onDismiss on every dismissal, including the one onStart triggers when the terms
     * are no longer pending.
     */
    var tosDialogDismissListener: (() -> Unit)? = null

    override fun onAttach(context: Context) {
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        termsOfUseViewModel = ViewModelProvider(
            this, viewModelFactory
        )[TermsOfUseViewModel::class.java]
        // The fragment is both lifecycle owner and observer, so updates stop with its lifecycle.
        termsOfUseViewModel.observeUiState(this, this)
    }

    override fun onStart() {
        super.onStart()

        // Close the dialog when the terms are no longer pending.
        if (!sharedStorageUtils.isTermsPending()) {
            // This check runs on every start, not only the first, so a dialog returned to after
            // the pending flag clears closes itself.
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val onPositiveClickListener = DialogInterface.OnClickListener { _, _ -> navigateToTermsOfUseActivity() }
        // With a null listener, the dismiss button only closes the dialog and leaves the network
        // as it is.
        val onNegativeClickListener =
            if (redirectOnCancel) {
                DialogInterface.OnClickListener { _, _ ->
                    navigateToNetworkSelectionActivity()
                }
            } else {
                null
            }
        val inflater = this.requireActivity().layoutInflater
        @SuppressLint("InflateParams")
        val message = inflater.inflate(R.layout.dialog_custom_loading, null)

        // termsOfUseViewModel is assigned in onCreate, which the fragment lifecycle runs before
        // onCreateDialog.
        termsOfUseViewModel.init(networkEid, termsName)

        val dialog = AlertDialog.Builder(this.requireActivity(), R.style.AppCompatAlertDialogStyle).apply {
            setTitle(R.string.DIALOG_TOS_TITLE)
            setView(message)
            setPositiveButton(R.string.DIALOG_TOS_CONTINUE, onPositiveClickListener)
            setNegativeButton(R.string.DISMISS_BUTTON_TITLE, onNegativeClickListener)
        }.show()

        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        tosDialogDismissListener?.invoke()
    }

    override fun onChanged(uiState: UiState?) {
        // Only NameLoaded and Loading change the view; every other state is ignored. The safe
        // calls skip the update when no dialog exists yet. The loaded name is also stored, so
        // navigateToTermsOfUseActivity uses it.
        if (uiState is TermsOfUseUiState.NameLoaded) {
            termsName = uiState.name
            dialog?.findViewById<TextView>(R.id.messageTextView)?.apply {
                text = getString(R.string.DIALOG_TOS_MESSAGE, termsName, networkName)
            }
            dialog?.findViewById<TextView>(R.id.messageTextView)?.visibility = View.VISIBLE
            dialog?.findViewById<ContentLoadingProgressBar>(R.id.loadingProgressBar)?.hide()
        } else if (uiState is TermsOfUseUiState.Loading) {
            dialog?.findViewById<TextView>(R.id.messageTextView)?.visibility = View.GONE
            dialog?.findViewById<ContentLoadingProgressBar>(R.id.loadingProgressBar)?.show()
        }
    }

    private fun navigateToNetworkSelectionActivity() {
        val context = requireContext()
        navigationService.resetNetwork(context)
    }

    private fun navigateToTermsOfUseActivity() {
        val context = requireContext()
        val networkEid = networkEid
        // Falls back to the generic title when no name was passed in and none has loaded yet, for
        // example when continue is tapped while the spinner is still showing.
        val termsName = termsName ?: getString(R.string.SETTINGS_TERMS_CONDITIONS_TITLE)
        val intent = TermsOfUseAcceptanceActivity.getStartIntent(context, networkEid, termsName, true)
        // The activity starts the intent, so the result goes to the hosting activity's
        // onActivityResult and not to this fragment.
        requireActivity().startActivityForResult(intent, 701)
    }

    companion object {
        @JvmField
        val TAG: String = TosDialogFragment::class.java.name

        @JvmStatic
        @JvmOverloads
        fun getInstance(
            networkEid: String,
            networkName: String,
            termsName: String? = null,
            redirectOnCancel: Boolean = true
        ) =
            TosDialogFragment().apply {
                this.networkEid = networkEid
                this.networkName = networkName
                this.termsName = termsName
                this.redirectOnCancel = redirectOnCancel
            }
    }

    /**
     * These are written in getInstance and read back in the dialog callbacks. Only termsName may
     * be null.
     */
    private var networkEid: String by argument()
    private var networkName: String by argument()
    private var termsName: String? by argumentOrNull()
    private var redirectOnCancel: Boolean by argument()
}
