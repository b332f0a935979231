/*
 * Builds the tracking-consent dialog model from string resources and a fixed drawable. The strings
 * are resolved through the injected context on each call, so they follow its current
 * configuration.
 */
package com.vallelix.ui.models.mappers

import javax.inject.Inject
import android.content.Context
import com.vallelix.ui.models.TrackingConsentUiModel
import nl.vallelix.socrates.R

class TrackingConsentMapper @Inject constructor(
    private val context: Context
) {

    /**
     * Nothing is cached, so each call creates a new model and reads all four strings again.
     */
    fun mapTrackingConsent(): TrackingConsentUiModel {
        return TrackingConsentUiModel(
            title = context.getString(R.string.TRACKING_CONSENT_TITLE),
            description = context.getString(R.string.TRACKING_CONSENT_DESCRIPTION),
            iconId = R.drawable.ic_mixpanel_consent,
            positiveButtonText = context.getString(R.string.TRACKING_CONSENT_BUTTON_POSITIVE),
            negativeButtonText = context.getString(R.string.TRACKING_CONSENT_BUTTON_NEGATIVE)
        )
    }
}
