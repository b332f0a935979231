/*
 * Shows a bottom sheet that lists attachment sources and reports the tapped one to its host.
 * newInstance stores the allowed options, onViewCreated shows only the rows for those options and
 * wires their clicks, and onStart opens the sheet fully. The host is told only if its context
 * implements Listener; that reference is held between onAttach and onDetach. Every click closes
 * the sheet.
 */
package com.vallelix.ui.fragments.options

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.vallelix.extensions.setVisible
import com.vallelix.util.argument
import nl.vallelix.socrates.R

class AttachmentsOptionsFragment : BottomSheetDialogFragment(), View.OnClickListener {

    private var listener: Listener? = null
    /**
     * Filled by newInstance and read in onViewCreated to decide which rows appear.
     */
    private var options: ArrayList<AttachmentOption> by argument()

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? =
        inflater.inflate(R.layout.fragment_options_attachments, group)

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        requireView().findViewById<TextView>(R.id.takePhotoOption).setVisible(options.contains(AttachmentOption.ImageCamera))
        requireView().findViewById<TextView>(R.id.pickImageFromGalleryOption).setVisible(options.contains(AttachmentOption.ImageGallery))
        // The enabled and disabled video rows are separate views, each shown by looking up
        // VideoGallery with its enabled flag. The disabled row gets no click listener below, so
        // tapping it does nothing.
        requireView().findViewById<TextView>(R.id.pickVideoFromGalleryOption).setVisible(options.contains(AttachmentOption.VideoGallery(enabled = true)))
        requireView().findViewById<LinearLayout>(R.id.pickVideoFromGalleryOptionDisabled).setVisible(options.contains(AttachmentOption.VideoGallery(enabled = false)))
        requireView().findViewById<TextView>(R.id.addAttachmentOption).setVisible(options.contains(AttachmentOption.Attachment))

        requireView().findViewById<TextView>(R.id.takePhotoOption).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.pickImageFromGalleryOption).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.pickVideoFromGalleryOption).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.addAttachmentOption).setOnClickListener(this)
    }
    
    override fun onStart() {
        super.onStart()
        // Runs on every start, so the sheet is fully expanded again each time the fragment
        // restarts.
        expand()
    }

    // Shows the bottom sheet fully expanded
    private fun expand() {
        view?.parent?.let { parent ->
            if (parent is View) {
                // The cast assumes the parent is laid out by a CoordinatorLayout and throws
                // ClassCastException otherwise; any other behavior is left unchanged.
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
        // A host that does not implement Listener leaves this null, and clicks then only close the
        // sheet.
        if (context is Listener) listener = context
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onClick(v: View) {
        listener?.let {
            // Maps the tapped row back to its option; an id with no mapping gives null, and
            // nothing is reported.
            val option = when (v.id) {
                R.id.addAttachmentOption -> AttachmentOption.Attachment
                R.id.pickImageFromGalleryOption -> AttachmentOption.ImageGallery
                R.id.pickVideoFromGalleryOption -> AttachmentOption.VideoGallery(enabled = true)
                R.id.takePhotoOption -> AttachmentOption.ImageCamera
                else -> null
            }
            option?.let { _ ->
                it.onAttachmentOptionSelected(option)
            }
        }
        // This call sits outside the listener block, so the sheet closes on every click, even with
        // no listener or no matching option.
        dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    interface Listener {
        fun onAttachmentOptionSelected(option: AttachmentOption)
    }

    companion object {
        @JvmStatic
        fun newInstance(
            options: Set<AttachmentOption>
        ): AttachmentsOptionsFragment =
            AttachmentsOptionsFragment().also {
                // The set becomes an ArrayList, the type the options property holds.
                it.options = ArrayList(options)
            }
    }
}
