/*
 * Turns screen calls into FeaturedAction values posted through the RxViewModel base, which also
 * receives the interactor, and folds each FeaturedResult into FeaturedState in stateReducer. A
 * successful load arrives as one mixed list that collectLinks and collectFiles split by LinkValue
 * type into the two lists the state holds. Events such as navigation or a failed download are
 * stored as OneShot values, each replacing the previous one.
 */
package com.vallelix.viewmodel.featured

import javax.inject.Inject
import com.vallelix.dagger.SingleThreadScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.model.domain.LinkValue
import com.vallelix.ui.models.FileUiModel
import com.vallelix.util.SharedStorageUtils
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.rx.RxViewModel
import io.reactivex.rxjava3.core.Scheduler
import java.text.DateFormat
import java.text.SimpleDateFormat

class FeaturedViewModel @Inject constructor(
    interactor: FeaturedInteractor,
    sharedStorageUtils: SharedStorageUtils,
    @UiScheduler uiScheduler: Scheduler,
    @SingleThreadScheduler reduceScheduler: Scheduler
) : RxViewModel<FeaturedAction, FeaturedResult, FeaturedState>(interactor, uiScheduler, reduceScheduler) {

    /**
     * Read once at construction; the !! throws there if no id is stored. Every load and download
     * action carries this value.
     */
    private val networkEid: String = sharedStorageUtils.networkEid!!
    private var isInited = false

    /**
     * Starts in the loading state with empty lists so the screen shows progress before the first
     * result arrives.
     */
    override val defaultState: FeaturedState
        get() = FeaturedState(
            isLoading = true,
            links = emptyList(),
            files = emptyList(),
            isError = false,
            navigateToUrl = OneShot.empty(),
            fileDownloadFailed = OneShot.empty(),
            nonValidUrl = OneShot.empty()
        )

    /**
     * Each result changes only its own fields, so LoadingFailed keeps any earlier links and files
     * alongside isError.
     */
    override fun stateReducer(): (FeaturedState, FeaturedResult) -> FeaturedState = { state, result ->
        when (result) {
            is FeaturedResult.LoadingSucceed -> state.copy(
                isLoading = false,
                links = collectLinks(result),
                files = collectFiles(result),
                isError = false
            )
            FeaturedResult.LoadingStarted -> state.copy(isLoading = true)
            FeaturedResult.LoadingFinished -> state.copy(isLoading = false)
            is FeaturedResult.LoadingFailed -> state.copy(isLoading = false, isError = true)
            is FeaturedResult.OpenUrl -> state.copy(navigateToUrl = OneShot(result.uri))
            is FeaturedResult.NotValidUrl -> state.copy(nonValidUrl = OneShot(result.uri))
            is FeaturedResult.FileDownloadFailed -> state.copy(fileDownloadFailed = OneShot(Unit))
        }
    }

    /**
     * Loads only on the first call; later calls do nothing even with another groupEid, while
     * loadData reloads unconditionally.
     */
    fun initFeatured(groupEid: String?) {
        if (!isInited) {
            loadData(groupEid)
        }
        isInited = true
    }

    fun loadData(groupEid: String?) {
        postAction(FeaturedAction.LoadData(networkEid, groupEid))
    }

    fun openLink(link: LinkUiModel) {
        postAction(FeaturedAction.OpenLink(link.url))
    }

    fun downloadFile(file: FileUiModel) {
        postAction(
            FeaturedAction.DownloadFile(file.url, file.title, file.mimeType, networkEid)
        )
    }

    companion object {
        /**
         * Shared by collectFiles: long date plus short time in the default locale.
         */
        val formatter: DateFormat =
            SimpleDateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT)
    }
}

/**
 * Keeps only file entries in their original order; for links [url, file, url] it returns one
 * FileUiModel.
 */
internal fun collectFiles(result: FeaturedResult.LoadingSucceed): List<FileUiModel> {
    return result.links
        .filter { link -> link.linkValue is LinkValue.FileModel }
        .map { link ->
            val linkValue = link.linkValue as LinkValue.FileModel
            FileUiModel(
                link.title,
                linkValue.fileEid,
                linkValue.mimeType,
                FeaturedViewModel.formatter.format(linkValue.dateModified),
                linkValue.url
            )
        }
}

/**
 * Same split for URL entries, keeping each linkId.
 */
internal fun collectLinks(result: FeaturedResult.LoadingSucceed): List<LinkUiModel> {
    return result.links
        .filter { link -> link.linkValue is LinkValue.UrlModel }
        .map { link ->
            val linkValue = link.linkValue as LinkValue.UrlModel
            LinkUiModel(
                link.linkId,
                link.title,
                linkValue.url
            )
        }
}
