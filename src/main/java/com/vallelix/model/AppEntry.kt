package com.vallelix.model

import java.io.Serializable

/** Where an app entry leads: appId is the app eid, externalUrl the web url or Android package. */
data class AppEntry(
    val appType: AppType,
    val appId: String,
    val externalUrl: String,
    val fallbackUrl: String? = null,
) : Serializable {
    enum class AppType { INTERNAL_WEB, EXTERNAL_WEB, EXTERNAL_ANDROID }
}
