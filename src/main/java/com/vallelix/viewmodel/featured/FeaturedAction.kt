/*
 * Requests for the featured screen: load a network's data with an optional group, download a file,
 * or open a link.
 */
package com.vallelix.viewmodel.featured

sealed class FeaturedAction {
    data class LoadData(val network: String, val group: String?) : FeaturedAction()
    data class DownloadFile(val url: String?, val fileName: String, val mimeType: String, val networkEid: String) : FeaturedAction()
    data class OpenLink(val url: String) : FeaturedAction()
}
