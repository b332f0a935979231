/*
 * Drives the announcement card from banner state: a state with a model shows the card and fills
 * it, and one without hides it. Filling sets the message by subtype and wires the dismiss
 * listener. It shows the FAQ button only for a non-blank URL.
 */
package com.vallelix.ui.rendererers

import android.text.format.DateUtils
import android.view.View
import android.widget.TextView
import com.vallelix.ui.models.PlatformAnnouncementUiModel
import com.vallelix.ui.state.banners.BannerUiState
import nl.vallelix.vallelix.R

/** Fills the platform announcement card: its text, the dismiss button and the FAQ link. */
class PlatformAnnouncementRenderer(
    private val cardView: View,
    private val dismissClickListener: View.OnClickListener,
    private val onLinkClicked: (String) -> Unit
) {
    fun render(state: BannerUiState.PlatformAnnouncementUiState) {
        state.platformAnnouncementUiModel?.let { cardView.visibility = View.VISIBLE; render(it) } ?: run { cardView.visibility = View.GONE }
    }

    fun render(model: PlatformAnnouncementUiModel) {
        val context = cardView.context
        // An exhaustive when over the sealed type, so a new subtype will not compile until it gets
        // a text here; Maintenance formats its zoned time as epoch millis with both date and time.
        cardView.findViewById<TextView>(R.id.announcementTextView).text = when (model) {
            is PlatformAnnouncementUiModel.Maintenance -> context.getString(
                R.string.PLATFORM_ANNOUNCEMENT_MAINTENANCE,
                DateUtils.formatDateTime(
                    context, model.maintenanceScheduledOn.toInstant().toEpochMilli(),
                    DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME
                )
            )
            is PlatformAnnouncementUiModel.OngoingMaintenance -> context.getString(R.string.PLATFORM_ANNOUNCEMENT_MAINTENANCE_ONGOING)
            is PlatformAnnouncementUiModel.Outage -> context.getString(R.string.PLATFORM_ANNOUNCEMENT_OUTAGE)
        }
        cardView.findViewById<View>(R.id.dismissAnnouncementButton).setOnClickListener(dismissClickListener)
        cardView.findViewById<View>(R.id.openAnnouncementUrlButton).apply {
            val url = model.faqSectionUrl
            // The click listener is set even while the button is hidden; with a null URL a click
            // does nothing.
            visibility = if (url.isNullOrBlank()) View.GONE else View.VISIBLE
            setOnClickListener { url?.let(onLinkClicked) }
        }
    }
}
