/*
 * Wraps view callbacks for link and image clicks into HtmlBodyAction values and forwards them
 * through one assigned postAction function.
 */
package com.vallelix.viewmodel.delegates.htmlbody

interface HtmlBodyViewModelDelegate {
    fun onLinkClicked(networkEid: String, url: String, name: String)
    fun onImageClicked(networkEid: String, messageEid: String, imageUrl: String)

    class Impl : HtmlBodyViewModelDelegate {
        // Must be assigned before either click method runs; calling one earlier throws because the
        // lateinit property is still uninitialized.
        lateinit var postAction: (HtmlBodyAction) -> Unit

        override fun onLinkClicked(networkEid: String, url: String, name: String) {
            postAction(HtmlBodyAction.LinkClicked(networkEid, url, name))
        }

        override fun onImageClicked(networkEid: String, messageEid: String, imageUrl: String) {
            postAction(HtmlBodyAction.ImageClicked(networkEid, messageEid, imageUrl))
        }
    }
}
