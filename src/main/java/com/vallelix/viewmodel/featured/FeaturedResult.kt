/*
 * Outcomes the featured interactor emits: loading started, succeeded with links, finished or
 * failed, URL checks, and download failures, each carrying its payload.
 */
package com.vallelix.viewmodel.featured

import com.vallelix.model.domain.LinkModel

sealed class FeaturedResult {

    data class LoadingFailed(val throwable: Throwable) : FeaturedResult()

    object LoadingStarted : FeaturedResult()

    object LoadingFinished : FeaturedResult()

    data class LoadingSucceed(val links: List<LinkModel>) : FeaturedResult()

    data class OpenUrl(val uri: String) : FeaturedResult()

    data class NotValidUrl(val uri: String) : FeaturedResult()

    data class FileDownloadFailed(val throwable: Throwable) : FeaturedResult()
}
