/*
 * Queues a file download for a URL, and adds a valid access token only when
 * CheckIsInternalUrlUseCase reports the URL as internal for the network. The flag and the token
 * both go to FileUtils.enqueueDownload. The Completable finishes once the enqueue call returns.
 */
package com.vallelix.usecase

import android.content.Context
import com.vallelix.util.FileUtils
import com.vallelix.util.SharedStorageUtils
import io.reactivex.rxjava3.core.Completable
import javax.inject.Inject

class DownloadFileRxUseCase @Inject constructor(
    private val context: Context,
    private val sharedStorageUtils: SharedStorageUtils,
    private val checkIsInternalUrlUseCase: CheckIsInternalUrlUseCase,
) {
    fun execute(url: String, fileName: String, mimeType: String, networkEid: String): Completable {
        return checkIsInternalUrlUseCase.execute(url, networkEid)
            .map { isInternalUrl ->
                val accessToken = if (isInternalUrl) {
                    sharedStorageUtils.getValidAccessToken()
                } else {
                    null
                }

                FileUtils.enqueueDownload(
                    context,
                    accessToken,
                    url,
                    fileName,
                    mimeType,
                    isInternalUrl,
                )
            }
            .ignoreElement()
    }
}
