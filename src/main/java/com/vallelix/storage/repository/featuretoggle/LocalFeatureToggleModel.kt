/*
 * Holds locally set toggles, all false by default; FeatureToggleRepository takes
 * postableOptionsEndpoint and searchFilter from it.
 */
package com.vallelix.storage.repository.featuretoggle

data class LocalFeatureToggleModel(
    val cachedDatabase: Boolean = false,
    val postableOptionsEndpoint: Boolean = false,
    @ApiVersion(version = "1.11.0")
    val taskManagement: Boolean = false,
    val searchFilter: Boolean = false
)
