/*
 * Shows a bottom sheet of cover choices (camera, gallery, remove) and reports the tapped choice to
 * the host context when it implements Listener. newInstance stores the delete flag, and
 * onViewCreated wires the clicks and hides the remove row when the flag is false. onStart forces
 * the sheet fully open. The listener is held only between onAttach and onDetach, and every tap
 * dismisses the sheet.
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
import com.vallelix.extensions.visible
import com.vallelix.util.argument

import nl.vallelix.socrates.R

class NewsCoverOptionsFragment : BottomSheetDialogFragment(), View.OnClickListener {

    /**
     * Set through the argument delegate in newInstance and read in onViewCreated to decide whether
     * the remove row shows.
     */
    private var isDeleteEnabled by argument<Boolean>()
    /**
     * Only a Context implementing Listener is kept; without one, clicks just dismiss the sheet.
     */
    private var listener: Listener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_options_news_cover, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.takePhotoOption).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.pickFromGalleryOption).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.removeCoverOption).setOnClickListener(this)
        val removeOption = requireView().findViewById<TextView>(R.id.removeCoverOption)
        // When false the remove row is hidden, so DELETE cannot be picked.
        removeOption.visible = isDeleteEnabled
    }

    override fun onStart() {
        super.onStart()
        // Called in onStart, once the view sits inside the dialog's sheet container, so expand can
        // reach its parent.
        expand()
    }

    /**
     * Returns early without a view; otherwise it sets the parent's BottomSheetBehavior to expanded
     * so all options show at once. The cast throws if the parent's params are not
     * CoordinatorLayout.LayoutParams.
     */
    private fun expand() {
        val sheetView = view ?: return
        val parent = sheetView.parent
        if (parent is View) {
            val layoutParams = (parent.layoutParams as CoordinatorLayout.LayoutParams)
            val behavior = layoutParams.behavior
            if (behavior is BottomSheetBehavior<*>) {
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is Listener) {
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Maps the row id to a CoverOption; an unknown id gives null and reports nothing. The sheet is
     * dismissed on every click, even with no listener.
     */
    override fun onClick(v: View) {
        listener?.also {
            val which = when (v.id) {
                R.id.takePhotoOption -> Listener.CoverOption.CAMERA
                R.id.pickFromGalleryOption -> Listener.CoverOption.GALLERY
                R.id.removeCoverOption -> Listener.CoverOption.DELETE
                else -> null
            }
            which?.let { option -> it.onNewsCoverOptionSelected(option) }
        }
        dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Implemented by the host Context to receive the chosen option.
     */
    interface Listener {
        fun onNewsCoverOptionSelected(option: CoverOption)

        enum class CoverOption {
            CAMERA, GALLERY, DELETE
        }
    }

    companion object {
        /**
         * The default keeps the remove row visible; pass false when there is no cover to delete.
         */
        @JvmStatic
        fun newInstance(isDeleteEnabled: Boolean = true) =
            NewsCoverOptionsFragment().apply {
                this.isDeleteEnabled = isDeleteEnabled
            }
    }
}
