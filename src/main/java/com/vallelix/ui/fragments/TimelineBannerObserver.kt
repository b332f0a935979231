/*
 * Reacts to each banner state change by first letting the fragment settle which banner is visible,
 * then acting on the concrete state. A DND state styles the turn-off button and wires its click
 * listener. A platform announcement state renders the announcement when it is present and passes
 * any pending error to the shared handler on the hosting activity.
 */
package com.vallelix.ui.fragments

import android.widget.Button
import androidx.lifecycle.Observer
import com.vallelix.error.ErrorHandler
import com.vallelix.ui.rendererers.PlatformAnnouncementRenderer
import com.vallelix.ui.state.banners.BannerUiState
import com.vallelix.util.NetworkColors
import nl.vallelix.vallelix.R

/**
 * Observes banner UI state changes (DND or Platform Announcement) and renders
 * the appropriate banner view for [TimelineFragment].
 */
internal class TimelineBannerObserver(
    val fragment: TimelineFragment,
    private val platformAnnouncementRenderer: PlatformAnnouncementRenderer
) : Observer<BannerUiState> {
    override fun onChanged(state: BannerUiState) {
        fragment.applyBannerVisibilityPriority(state)

        when {
            state is BannerUiState.DndUiState -> {
                initDndTurnOffView()
            }
            state is BannerUiState.PlatformAnnouncementUiState -> {
                // Platform announcement is rendered when present
                state.platformAnnouncementUiModel?.let { platformAnnouncement ->
                    platformAnnouncementRenderer.render(platformAnnouncement)
                }

                // The error is handled on its own, apart from the announcement check, so a state
                // with no announcement model still reports its error. It is only handled when
                // get(state) returns non-null.
                state.error.get(state)?.let { error ->
                    ErrorHandler.handleError(fragment.requireActivity(), error)
                }
            }
        }
    }

    /**
     * Calls requireView, so this must only run while the fragment's view exists. The button text
     * takes the shared network color, and the click listener is given this observer.
     */
    private fun initDndTurnOffView() {
        fragment.requireView().findViewById<Button>(R.id.dndTurnOffButton).apply {
            val networkColors = NetworkColors.getInstance()
            setTextColor(networkColors.networkButtonColor)
        }

        fragment.requireView().findViewById<Button>(R.id.dndTurnOffButton)
            .setOnClickListener(DndTurnOffClickListener(this))
    }
}
