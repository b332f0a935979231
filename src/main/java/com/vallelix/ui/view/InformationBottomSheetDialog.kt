/*
 * Shows a bottom sheet whose image, title, description and two buttons each appear only when
 * newInstance was given a value for them. Those values are stored through argumentOrNull
 * delegates. onViewCreated reads them once, then fills in or hides each view and wires both
 * buttons to the listener lambdas. Each callback gets the fragment itself, so it can dismiss the
 * sheet or toggle the buttons through InformationBottomSheetDialogInteractions. The button helpers
 * call requireView, so they work only while the view exists.
 */
package com.vallelix.ui.view

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.vallelix.extensions.setVisible
import com.vallelix.util.argumentOrNull
import nl.vallelix.vallelix.R
import nl.vallelix.socrates.R as SocratesR

/**
 * A generic bottom sheet dialog for informing users.
 *
 * The popup will have an optional image, a title, and
 * a description and allows for up to 2 actions (positive and negative).
 */
class InformationBottomSheetDialog : BottomSheetDialogFragment(), InformationBottomSheetDialogInteractions {

    // Optional - null if no image is required !
    private var imageId by argumentOrNull<Int>()

    // Optional
    private var title by argumentOrNull<String>()

    // Optional
    private var description by argumentOrNull<String>()

    // Optional
    private var positiveButtonText by argumentOrNull<String>()

    // Optional
    private var negativeButtonText by argumentOrNull<String>()

    /**
     * This is a plain field, not an argument-backed one. When it is null, tapping the positive
     * button does nothing.
     */
    var positiveButtonListener: ((InformationBottomSheetDialogInteractions) -> Unit)? = null

    /**
     * Same contract as positiveButtonListener, for the negative button.
     */
    var negativeButtonListener: ((InformationBottomSheetDialogInteractions) -> Unit)? = null

    companion object {
        @JvmField
        val TAG: String = InformationBottomSheetDialog::class.java.simpleName

        /**
         * Return a [InformationBottomSheetDialog] instance.
         */
        @JvmStatic
        @JvmOverloads
        fun newInstance(
            @DrawableRes imageId: Int? = null,
            title: String? = null,
            description: String? = null,
            positiveButtonText: String? = null,
            negativeButtonText: String? = null
        ) = InformationBottomSheetDialog().apply {
            // Each assignment goes through its argumentOrNull delegate. A parameter left at null
            // leaves that part hidden, e.g. newInstance(title = "Done") shows only the title and
            // no buttons.
            this.imageId = imageId
            this.title = title
            this.description = description
            this.positiveButtonText = positiveButtonText
            this.negativeButtonText = negativeButtonText
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(SocratesR.layout.dialog_bottom_sheet_information, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // image
        if (imageId == null) {
            requireView().findViewById<ImageView>(R.id.informationImageView).setVisible(false)
        } else {
            // The !! is needed because Kotlin cannot smart-cast a delegated property after the
            // null check above.
            requireView().findViewById<ImageView>(R.id.informationImageView).setImageResource(imageId!!)
            requireView().findViewById<ImageView>(R.id.informationImageView).setVisible(true)
        }

        // title
        if (title.isNullOrBlank()) {
            // Hidden for null and for blank text such as "   ", while the buttons below are hidden
            // only for null.
            requireView().findViewById<TextView>(R.id.informationTitleTextView).setVisible(false)
        } else {
            requireView().findViewById<TextView>(R.id.informationTitleTextView).text = title
            requireView().findViewById<TextView>(R.id.informationTitleTextView).setVisible(true)
        }

        // description
        if (description.isNullOrBlank()) {
            requireView().findViewById<TextView>(R.id.informationDescriptionTextView).setVisible(false)
        } else {
            requireView().findViewById<TextView>(R.id.informationDescriptionTextView).text = description
            requireView().findViewById<TextView>(R.id.informationDescriptionTextView).setVisible(true)
        }

        // positive button
        if (positiveButtonText == null) {
            // Only null hides a button, so an empty string "" still shows a button with no label.
            requireView().findViewById<Button>(R.id.informationPositiveButton).setVisible(false)
        } else {
            requireView().findViewById<Button>(R.id.informationPositiveButton).text = positiveButtonText
            requireView().findViewById<Button>(R.id.informationPositiveButton).setVisible(true)
        }

        // negative button
        if (negativeButtonText == null) {
            requireView().findViewById<Button>(R.id.informationNegativeButton).setVisible(false)
        } else {
            requireView().findViewById<Button>(R.id.informationNegativeButton).text = negativeButtonText
            requireView().findViewById<Button>(R.id.informationNegativeButton).setVisible(true)
        }

        // Listeners are attached even to hidden buttons. Inside these lambdas this is the
        // fragment, not the clicked Button, so the callback gets the dialog.
        requireView().findViewById<Button>(R.id.informationNegativeButton).setOnClickListener {
            negativeButtonListener?.invoke(this)
        }

        requireView().findViewById<Button>(R.id.informationPositiveButton).setOnClickListener {
            positiveButtonListener?.invoke(this)
        }
    }

    override fun getTheme(): Int = SocratesR.style.BottomSheetRoundedCornersTheme
    /**
     * Passes getTheme() explicitly so the BottomSheetDialog is built with the rounded-corner style
     * returned above.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        BottomSheetDialog(requireContext(), getTheme())
    override fun dismissDialog() = this.dismiss()
    /**
     * Affects both buttons, hidden ones included. requireView throws IllegalStateException before
     * onCreateView or after the view is destroyed.
     */
    override fun disableButtons() {
        requireView().findViewById<Button>(R.id.informationNegativeButton).isEnabled = false
        requireView().findViewById<Button>(R.id.informationPositiveButton).isEnabled = false
    }
    /**
     * Reverses disableButtons and has the same requireView precondition.
     */
    override fun enableButtons() {
        requireView().findViewById<Button>(R.id.informationNegativeButton).isEnabled = true
        requireView().findViewById<Button>(R.id.informationPositiveButton).isEnabled = true
    }
}
