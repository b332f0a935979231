/*
 * Turns clicks in a rendered HTML message body into navigation, permission, download or error
 * results. The incoming action stream is moved to the IO scheduler, shared once, and split by
 * type. Image clicks go to the image processor and link clicks to the link processor, and their
 * outputs are merged back into one result stream. Image clicks look up the stored message and open
 * the image viewer at the clicked attachment. Link clicks either start a file download after a
 * storage permission check, or open the URL in a browser.
 */
package com.vallelix.viewmodel.delegates.htmlbody

import javax.inject.Inject
import android.Manifest
import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.domain.HasAttachmentsModel
import com.vallelix.model.domain.ImageModel
import com.vallelix.model.domain.MessageModel
import com.vallelix.storage.repository.MessageRepository
import com.vallelix.usecase.CheckPermissionsUseCase
import com.vallelix.usecase.DownloadFileRxUseCase
import com.vallelix.usecase.GetNetworkUseCase
import com.vallelix.util.Logger
import com.vallelix.util.concatWith
import com.vallelix.util.mapMaybe
import com.vallelix.viewmodel.delegates.messageactions.MessageDetailResult
import com.vallelix.viewmodel.delegates.messageactions.NavigateToBrowser
import com.vallelix.viewmodel.delegates.messageactions.NavigateToImagesScreen
import com.vallelix.viewmodel.rx.InteractorDelegate
import com.vallelix.viewmodel.rx.Result
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler

class HtmlBodyInteractorDelegate @Inject constructor(
    private val messageRepository: MessageRepository,
    @IoScheduler private val ioScheduler: Scheduler,
    private val downloadFileRxUseCase: DownloadFileRxUseCase,
    private val checkPermissionsUseCase: CheckPermissionsUseCase,
    private val getNetworkUseCase: GetNetworkUseCase,
    private val logger: Logger
) : InteractorDelegate<HtmlBodyAction, Result> {

    override fun actionProcessor(): ObservableTransformer<in HtmlBodyAction, out Result> {
        return ObservableTransformer { actions ->
            actions.observeOn(ioScheduler).publish {
                Observable.merge(
                    listOf(
                        it.ofType(HtmlBodyAction.ImageClicked::class.java)
                            .compose(imageLinkClickedProcessor),

                        it.ofType(HtmlBodyAction.LinkClicked::class.java)
                            .compose(linkClickedProcessor)
                    )
                )
            }
        }
    }

    /**
     * switchMapMaybe drops the pending lookup of an earlier image click when a new one arrives;
     * filterSome skips absent values and firstElement takes one message, so later repository
     * updates never navigate again.
     */
    private val imageLinkClickedProcessor = ObservableTransformer<HtmlBodyAction.ImageClicked, Result> { clicks ->
        clicks.switchMapMaybe { action ->
            messageRepository.observeByEid(action.messageEid)
                .filterSome()
                .firstElement()
                .mapMaybe { message: MessageModel ->
                    val attachments = (message as HasAttachmentsModel).attachments
                    val imageAttachments: Collection<ImageModel> = attachments.filterIsInstance<ImageModel>()
                    // The click may carry either the preview or the full URL; e.g. for attachments
                    // [a, b, c], a click on b's preview gives index 1, which picks b in the
                    // parallel name and URL lists built below.
                    val imageIndex = imageAttachments.indexOfFirst { it.previewUrl == action.url || it.url == action.url }

                    val imagesNames = imageAttachments.map { it.name }
                    val imagesUrls = imageAttachments.map { it.url }

                    when {
                        // A found index already implies a non-empty list, so this branch is taken
                        // exactly when some attachment matched.
                        imageIndex != -1 && imageAttachments.isNotEmpty() -> MessageDetailResult.Navigation(
                            NavigateToImagesScreen(
                                imagesUrls,
                                imagesNames,
                                imageIndex
                            )
                        )
                        // No matching image attachment: report it and emit nothing.
                        else -> {
                            logger.report("Clicked on an image that's not an ImageModel attachment. Message eid: ${action.messageEid}, image URL: ${action.url}, attachments count: ${attachments.size}")
                            null
                        }
                    }
                }
        }
    }

    /**
     * switchMap means a new link click cancels any permission check or download still running for
     * the previous click.
     */
    private val linkClickedProcessor = ObservableTransformer<HtmlBodyAction.LinkClicked, Result> { clicks ->
        clicks.switchMap { action ->
            val network = getNetworkUseCase.getNetwork(action.networkEid)
                ?: return@switchMap Observable.empty<Result>()

            when {
                // Only URLs under the network's own files path are downloaded; with baseUrl B,
                // B/files/x is downloaded while B/other opens in the browser.
                action.url.startsWith(network.baseUrl + "/files/") -> {
                    // Download file. Needs to check WRITE_EXTERNAL_STORAGE permission.
                    checkPermissionsUseCase.execute(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .flatMapObservable { hasPermission ->
                            if (hasPermission) {
                                // FileDownloadStarted is appended after the download stream, and
                                // only failures of this chain become an Error result; an error
                                // from the permission check itself is not caught here.
                                downloadFileRxUseCase.execute(action.url, action.name, "", action.networkEid)
                                    .toObservable<Result>()
                                    .concatWith(HtmlBodyResult.FileDownloadStarted)
                                    .onErrorReturn { MessageDetailResult.Error(it) }
                            } else {
                                // Without permission the UI is asked to request it; nothing is
                                // downloaded, and nothing in this flow retries the download
                                // afterwards.
                                Observable.just(HtmlBodyResult.RequestStorgePermission)
                            }
                        }
                }
                else -> {
                    // Open in browser.
                    Observable.just(MessageDetailResult.Navigation(NavigateToBrowser(action.url)))
                }
            }
        }
    }

}
