/*
 * Offers camera or gallery as the source of a chat image, with the delete row of its layout
 * hidden. A tap on either row becomes an ImageSelectionListener.Option, which is passed to the
 * host activity if it implements the interface, and the sheet then closes.
 */
package com.vallelix.ui.fragments.options

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.vallelix.extensions.setVisible
import nl.vallelix.socrates.R

/** Camera or gallery for a chat image; the choice goes to the host activity. */
class ChatImageUploadOptionsFragment : BottomSheetDialogFragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_options_image_upload, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.takePhotoOption).setOnClickListener(this)
        view.findViewById<TextView>(R.id.pickFromGalleryOption).setOnClickListener(this)
        // Only the two source rows stay visible, so only they can take taps.
        view.findViewById<TextView>(R.id.deletePictureOption).setVisible(false)
    }

    override fun onClick(v: View) {
        // Any view other than the take-photo row maps to GALLERY; only the two rows carry this
        // listener.
        val option = if (v.id == R.id.takePhotoOption) ImageSelectionListener.Option.CAMERA else ImageSelectionListener.Option.GALLERY
        (activity as? ImageSelectionListener)?.onImageSourceSelected(option)
        // The sheet closes even when the activity is no listener, and the choice is then lost.
        dismiss()
    }

    interface ImageSelectionListener {
        enum class Option { CAMERA, GALLERY }

        fun onImageSourceSelected(option: Option)
    }

    companion object {
        @JvmStatic
        fun newInstance() = ChatImageUploadOptionsFragment()
    }
}
