/*
 * Base fragment for profile settings screens: each subclass supplies a layout and a UiState
 * observer, while this class wires both to a ProfileSettingsViewModel shared across the activity.
 * Dependencies are injected in onAttach, and the view model is fetched and observed in
 * onActivityCreated. Helpers that touch profileSettingsViewModel may only run after that point,
 * because it is lateinit. Validation goes out through checkInputHasValidValue, and the view model
 * answers with InputErrorStateChanged. handleInputErrorUiState then finds the layout by id and
 * sets or clears its error.
 */
package com.vallelix.ui.fragments.settings.profile

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.vallelix.ui.state.UiState
import com.vallelix.util.NetworkColors
import com.vallelix.util.UiUtils
import com.vallelix.viewmodel.user.ProfileSettingsUiState
import com.vallelix.viewmodel.user.ProfileSettingsViewModel
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import nl.vallelix.socrates.R

/**
 * Abstract fragment for common handlers for view components in the profile view,
 * such as TextInputLayouts, holding EditTexts for handling form-like functionality.
 */
abstract class ProfileSettingsFragment : Fragment(), View.OnFocusChangeListener, View.OnClickListener {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    protected lateinit var profileSettingsViewModel: ProfileSettingsViewModel

    @LayoutRes
    abstract fun provideLayout(): Int

    /**
     * Each sub-fragment provides an observer for its view's UI state.
     */
    abstract fun provideUiStateObserver(): Observer<UiState>

    override fun onAttach(context: Context) {
        // Injection runs before super.onAttach, so viewModelFactory is set before any later
        // lifecycle step reads it.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(provideLayout(), container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Scoped to the activity, so all sub-fragments hosted by the same activity share one view
        // model instance and its state.
        profileSettingsViewModel = ViewModelProvider(requireActivity(), viewModelFactory)
            .get(ProfileSettingsViewModel::class.java)
        // Bound to viewLifecycleOwner, so the observer is dropped when the view is destroyed and
        // added again when the view is recreated.
        profileSettingsViewModel.observeUiState(viewLifecycleOwner, provideUiStateObserver())
    }

    protected fun setInputColor(textInputLayout: TextInputLayout) {
        val networkColors = NetworkColors.getInstance()
        // Tints the layout with the toolbar background color from the NetworkColors singleton; the
        // valid branch of handleInputErrorUiState calls this to restore normal colors.
        UiUtils.updateTextInputLayoutColors(textInputLayout, networkColors.toolbarBgColor)
    }

    /**
     * Null text yields an empty string, and surrounding whitespace is trimmed, so "  Ann " becomes
     * "Ann".
     */
    protected fun getInputLayoutText(inputEditText: TextInputEditText): String = inputEditText.text?.toString()?.trim() ?: ""

    protected fun updateValue(inputEditText: TextInputEditText, value: String?) {
        inputEditText.setText(value)

        value?.let {
            // Moves the cursor to the end of the new text; skipped when value is null.
            inputEditText.setSelection(it.length)
        }
    }

    protected fun checkInputHasValidValue(textInputLayout: TextInputLayout) {
        // Layouts without a child EditText are ignored. The layout's id, not the EditText's, is
        // sent, and that id comes back in InputErrorStateChanged to locate the field.
        val editText = textInputLayout.editText ?: return
        profileSettingsViewModel.onCheckInputHasValidValue(
                inputFieldId = textInputLayout.id,
                value = editText.text.toString()
        )
    }

    protected fun handleInputErrorUiState(uiState: ProfileSettingsUiState.InputErrorStateChanged) {
        val rootView = view ?: return

        // If the view is gone or no view has this id, nothing changes.
        val textInputLayout: TextInputLayout? = rootView.findViewById(uiState.id)
        textInputLayout ?: return

        if (uiState.isValid) {
            textInputLayout.error = null
            textInputLayout.isErrorEnabled = false
            setInputColor(textInputLayout)
        } else {
            val editText = textInputLayout.editText ?: return
            val editTextBackgroundDrawable = editText.background

            textInputLayout.isErrorEnabled = true

            // The message is chosen by the EditText id: the first and family name fields get their
            // own texts, and any other field gets the generic required-field text.
            val errorMessage = when (editText.id) {
                R.id.firstNameTextInputEditText -> getString(R.string.FIRST_NAME_REQUIRED)
                R.id.familyNameTextInputEditText -> getString(R.string.FAMILY_NAME_REQUIRED)
                else -> getString(R.string.ERROR_FIELD_REQUIRED)
            }

            textInputLayout.error = errorMessage
            // Tints the EditText background with the error color using SRC_ATOP.
            editTextBackgroundDrawable.setColorFilter(ContextCompat.getColor(requireContext(), R.color.error), PorterDuff.Mode.SRC_ATOP)
        }
    }

}
