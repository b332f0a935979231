package com.vallelix.ui.fragments

import android.view.View

/** The DnD banner's "turn off" button. */
internal class DndTurnOffClickListener(private val observer: TimelineBannerObserver) : View.OnClickListener {
    override fun onClick(v: View) = observer.fragment.turnOffDnd()
}
