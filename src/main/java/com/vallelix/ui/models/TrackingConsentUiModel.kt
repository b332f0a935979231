/*
 * Bundles a title, a description, a drawable resource id for the icon, and positive and negative
 * button texts.
 */
package com.vallelix.ui.models

import androidx.annotation.DrawableRes

data class TrackingConsentUiModel(
    val title: String,
    val description: String,
    @DrawableRes val iconId: Int,
    val positiveButtonText: String,
    val negativeButtonText: String
)
