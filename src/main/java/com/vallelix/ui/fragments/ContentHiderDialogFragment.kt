/*
 * Builds a dialog in a full-screen light theme without an action bar. Its only content is the
 * network's name, centred in 20sp text with 24dp padding at the sides, so it covers whatever lies
 * beneath.
 */
package com.vallelix.ui.fragments

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.vallelix.util.argument
import com.vallelix.util.dpToPx

/** A full-screen cover naming the network, shown under a dialog whose answer the network waits for. */
class ContentHiderDialogFragment : DialogFragment() {

    private var networkName: String by argument()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        Dialog(requireContext(), android.R.style.Theme_Material_Light_NoActionBar).apply {
            setContentView(TextView(context).apply {
                text = networkName
                gravity = Gravity.CENTER
                textSize = 20f
                setPadding(24.dpToPx(context), 0, 24.dpToPx(context), 0)
            })
        }

    companion object {
        @JvmField
        val TAG: String = ContentHiderDialogFragment::class.java.name

        @JvmStatic
        fun getInstance(networkName: String) = ContentHiderDialogFragment().apply { this.networkName = networkName }
    }
}
