/*
 * Flat set of on/off flags that FeatureToggleRepository builds from network and local toggles;
 * every flag defaults to false, so a default-constructed model has every feature off.
 */
package com.vallelix.storage.repository.featuretoggle

data class FeatureToggleModel(
    val eventReminders: Boolean = false,
    val isFeatureAnnouncementEnabled: Boolean = false,
    val scheduledNews: Boolean = false,
    val anonymizedUser: Boolean = false,
    val trackingUsers: Boolean = false,
    val activityControl: Boolean = false,
    val acknowledgeableNews: Boolean = false,
    val searchV2: Boolean = false,
    val searchFeedback: Boolean = false,
    val postableOptionsEndpoint: Boolean = false,
    val customMenu: Boolean = false,
    val taskManagement: Boolean = false,
    val searchFilter: Boolean = false
)
