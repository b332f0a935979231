/*
 * Shows a bottom sheet for choosing the image source for a cover or profile picture and passes the
 * choice, with the picture type, to the host. The type is stored as its enum name string:
 * newInstance writes it, onViewCreated compares names to decide whether the delete row appears,
 * and onClick turns it back into the enum with valueOf. The host is told only if its context
 * implements ImageSelectionListener, held between onAttach and onDetach. Each click closes the
 * sheet.
 */
package com.vallelix.ui.fragments.options

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.vallelix.extensions.setVisible
import com.vallelix.util.argument
import nl.vallelix.socrates.R

class ImageUploadOptionsFragment : BottomSheetDialogFragment(), View.OnClickListener {

    private var listener: ImageSelectionListener? = null
    /**
     * Holds SelectImageType.name, not the enum itself. The valueOf call in onClick accepts only
     * such names and throws IllegalArgumentException on any other string.
     */
    private var selectImageType: String by argument()

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? =
        inflater.inflate(R.layout.fragment_options_image_upload, group)

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        requireView().findViewById<TextView>(R.id.takePhotoOption).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.pickFromGalleryOption).setOnClickListener(this)
        // Profile pictures get a labelled, clickable delete row. For covers the row is hidden and
        // its click listener cleared, so DELETE can only be reported for PROFILE. A value matching
        // neither branch keeps the row as the layout defines it.
        if (selectImageType == SelectImageType.PROFILE.name) {
            requireView().findViewById<TextView>(R.id.deletePictureOption).text = getString(R.string.PROFILE_PICTURE_DELETE)
            requireView().findViewById<TextView>(R.id.deletePictureOption).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.deletePictureOption).setVisible(true)
        }else if(selectImageType == SelectImageType.COVER.name){
            requireView().findViewById<TextView>(R.id.deletePictureOption).setOnClickListener(null)
            requireView().findViewById<TextView>(R.id.deletePictureOption).setVisible(false)
        }
    }

    override fun onStart() {
        super.onStart()
        expand()
    }

    // Shows the bottom sheet fully expanded
    private fun expand() {
        view?.parent?.let { parent ->
            if (parent is View) {
                // Throws ClassCastException if the parent is not laid out by a CoordinatorLayout.
                val coordinatorLayoutParams = parent.layoutParams as CoordinatorLayout.LayoutParams
                val behavior = coordinatorLayoutParams.behavior
                if (behavior is BottomSheetBehavior<*>) {
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Without this listener, taps only close the sheet.
        if (context is ImageSelectionListener) listener = context
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onClick(v: View) {
        listener?.let {
            val option = when (v.id) {
                R.id.takePhotoOption -> ImageSelectionListener.Option.CAMERA
                R.id.pickFromGalleryOption -> ImageSelectionListener.Option.GALLERY
                R.id.deletePictureOption -> ImageSelectionListener.Option.DELETE
                else -> null
            }
            // The listener always gets a non-null type here, although the parameter is declared
            // nullable.
            option?.let { _ ->
                it.onImageSourceSelected(option, SelectImageType.valueOf(selectImageType))
            }
        }
        // Closes the sheet on every click, including when nothing was reported.
        dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    interface ImageSelectionListener {
        enum class Option {
            CAMERA,
            GALLERY,
            DELETE
        }
        fun onImageSourceSelected(option: Option, selectImageType: SelectImageType?)
    }

    enum class SelectImageType{
        COVER,
        PROFILE
    }
    
    companion object {
        @JvmStatic
        fun newInstance(
            selectImageType: SelectImageType
        ): ImageUploadOptionsFragment =
            ImageUploadOptionsFragment().also {
                it.selectImageType = selectImageType.name
            }
    }
}
