/*
 * A sealed action set: Subscribe carries a network, an optional feature and a new-announcement
 * flag, and MarkAsRead carries only the network.
 */
package com.vallelix.ui.activities.featureannouncements

sealed class FeatureAnnouncementsAction {
    data class Subscribe(
        val networkEid: String,
        val featureEid: String?,
        val isNewAnnouncement: Boolean
    ) : FeatureAnnouncementsAction()

    data class MarkAsRead(
        val networkEid: String
    ) : FeatureAnnouncementsAction()
}
