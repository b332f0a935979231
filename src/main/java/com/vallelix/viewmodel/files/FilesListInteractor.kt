/*
 * Turns a stream of file-list actions into results for a folder browser. Actions move to the io
 * scheduler and are split by type into five processors, whose outputs merge into one result
 * stream. The processors share three pieces of state: a navigation stack of folders, a subject
 * holding the current folder eid, and a snapshot of the files last shown. ChangeParentFolder sets
 * the root folder, and navigating in or out pushes or pops the stack and emits a new eid. That new
 * eid makes the LoadData subscription switch to the new folder's files.
 */
package com.vallelix.viewmodel.files

import javax.inject.Inject
import android.Manifest
import com.vallelix.dagger.IoScheduler
import com.vallelix.dagger.TimerScheduler
import com.vallelix.model.domain.FileModel
import com.vallelix.storage.repository.FilesRepository
import com.vallelix.usecase.CheckPermissionsUseCase
import com.vallelix.usecase.DownloadFileRxUseCase
import com.vallelix.usecase.GetFilesUseCaseRx
import com.vallelix.util.concatWith
import com.vallelix.util.helper.isDirectoryMimeType
import com.vallelix.util.helper.isImageMimeType
import com.vallelix.viewmodel.rx.Interactor
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.Stack
import java.util.concurrent.TimeUnit

class FilesListInteractor @Inject constructor(
    private val getFilesUseCase: GetFilesUseCaseRx,
    private val downloadFileRxUseCase: DownloadFileRxUseCase,
    private val checkPermissionsUseCase: CheckPermissionsUseCase,
    private val filesRepository: FilesRepository,
    @param:TimerScheduler private val timerScheduler: Scheduler,
    @IoScheduler private val ioScheduler: Scheduler
) : Interactor<FilesListAction, FilesListResult> {

    /**
     * The bottom entry is the root set by ChangeParentFolder, with no name, and each directory
     * navigated into is pushed on top of it.
     */
    private val navigationStack = Stack<NavigationItem>()

    /**
     * It holds no value until the first folder is set, and replays the latest eid to each new
     * subscriber, so a LoadData that arrives after the root is set starts at once.
     */
    private val currentFolderEid = BehaviorSubject.create<String>()
    /**
     * Written when repository emissions arrive and read later by the image-viewer path, possibly
     * on another thread.
     */
    @Volatile
    private var currentShownFiles: List<FileModel> = emptyList()

    /**
     * publish shares one upstream subscription among the five ofType branches, so each action
     * reaches only the branch for its type, and actions of any other type are dropped.
     */
    override fun actionProcessor(): ObservableTransformer<in FilesListAction, out FilesListResult> =
        ObservableTransformer<FilesListAction, FilesListResult> { observable ->
            observable.observeOn(ioScheduler).publish { shared ->
                Observable.merge(
                    listOf(
                        shared.ofType(FilesListAction.LoadMore::class.java).compose(loadMoreProcessor),
                        shared.ofType(FilesListAction.LoadData::class.java).compose(subscribeToDataProcessor),
                        shared.ofType(FilesListAction.ChangeParentFolder::class.java).compose(changeParentFolderProcessor),
                        shared.ofType(FilesListAction.OnFileClicked::class.java).compose(fileClickedProcessor),
                        shared.ofType(FilesListAction.PopNavigation::class.java).compose(popNavigationProcessor)
                    )
                )
            }
        }

    private val subscribeToDataProcessor = ObservableTransformer<FilesListAction.LoadData, FilesListResult> {
        // A newer LoadData replaces the older query, and the inner switchMap resubscribes on every
        // folder change. For example, LoadData with search "a" in folder X observes the key for
        // (X, "a"), and after navigating into Y it observes the key for (Y, "a").
        it.switchMap { action ->
            currentFolderEid.switchMap { folderEid ->
                val compoundKey = filesRepository.createCompoundKey(folderEid, action.search)
                // Each emission replaces the snapshot that openImagesScreen reads; the boolean in
                // ItemsLoaded is true only when the search text is non-blank.
                filesRepository.observeFiles(compoundKey)
                    .doOnNext { currentShownFiles = it }
                    .map { files -> FilesListResult.ItemsLoaded(!action.search.isNullOrBlank(), files) }
            }
        }
    }

    private val loadMoreProcessor = ObservableTransformer<FilesListAction.LoadMore, FilesListResult> {
        // A newer LoadMore cancels a page request still in flight. The request waits, without
        // blocking the io thread, until some folder eid has been set.
        it.switchMap { action ->
            currentFolderEid.take(1).switchMap { folderEid ->
                getFilesUseCase.execute(action.networkEid, folderEid, action.search, action.offset).toObservable()
            }
                .map<FilesListResult> { hasMore ->
                    FilesListResult.HasMoreChanged(hasMore)
                }
                .addLoadingStateEvents()
        }
    }

    private val fileClickedProcessor = ObservableTransformer<FilesListAction.OnFileClicked, FilesListResult> {
        // flatMap lets clicks run concurrently, so a new click does not cancel an earlier download
        // or navigation.
        it.flatMap { action ->
            when {
                // The directory check comes first, then images; any other mime type is downloaded.
                isDirectoryMimeType(action.mimeType) -> navigateToDirectory(action)
                isImageMimeType(action.mimeType) -> openImagesScreen(action)
                else -> downloadFile(action)
            }
        }
    }

    private val changeParentFolderProcessor = ObservableTransformer<FilesListAction.ChangeParentFolder, FilesListResult> {
        // Each action only resets state and completes, so this processor emits no results.
        it.flatMapCompletable { action ->
            Completable.fromCallable {
                // The stack is reset to a single unnamed root entry, so a later PopNavigation
                // cannot go above this folder.
                navigationStack.clear()
                navigationStack.push(NavigationItem(action.parentFolderEid))
                currentFolderEid.onNext(action.parentFolderEid)
            }
        }.toObservable()
    }

    private val popNavigationProcessor = ObservableTransformer<FilesListAction.PopNavigation, FilesListResult> {
        it.flatMap {
            Observable.fromCallable<FilesListResult> {
                // There must be at least two entries. With only the root left, reading the parent
                // entry throws before anything is popped, which is turned into an Error result.
                val parentItem = navigationStack[navigationStack.size - 2]
                navigationStack.pop()
                // Emitting the parent eid makes the LoadData subscription switch to the parent's
                // files.
                currentFolderEid.onNext(parentItem.folderEid)
                FilesListResult.NavigatedOut(parentItem.folderName, parentItem.folderEid)
            }.addLoadingStateEvents()
        }
    }

    /**
     * A folder opened from search results changes neither the stack nor the current eid. Otherwise
     * the results come in order: LoadingStarted, NavigatedIn, HasMoreChanged, then
     * LoadingFinished. The state update in doOnSubscribe runs before the first page is requested,
     * because startWith subscribes to its source first.
     */
    private fun navigateToDirectory(action: FilesListAction.OnFileClicked): Observable<FilesListResult> = if (action.isFromSearch) {
        Observable.just<FilesListResult>(FilesListResult.OpenFolderFromSearch(action.fileName, action.fileEid))
    } else {
        getFilesUseCase.execute(action.networkEid, action.fileEid, null, 0)
            .map<FilesListResult> { hasMore -> FilesListResult.HasMoreChanged(hasMore) }
            .toObservable()
            .startWith(
                Observable.just<FilesListResult>(FilesListResult.NavigatedIn(action.fileName, action.fileEid))
                    .doOnSubscribe {
                        currentFolderEid.onNext(action.fileEid)
                        navigationStack.push(NavigationItem(action.fileEid, action.fileName))
                    }
            )
            .addLoadingStateEvents()
    }

    private fun downloadFile(action: FilesListAction.OnFileClicked): Observable<FilesListResult> {
        // The permission check runs first; if permission is denied, only RequestStorgePermission
        // is emitted and no download is attempted.
        return checkPermissionsUseCase.execute(permission = Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .flatMapObservable { granted ->
                if (granted) {
                    // FileDownloadStarted follows only a download that succeeded; a failure
                    // becomes an Error result. url must be non-null here.
                    downloadFileRxUseCase
                        .execute(
                            action.url!!,
                            action.fileName,
                            action.mimeType,
                            action.networkEid
                        )
                        .toObservable<FilesListResult>()
                        .concatWith(FilesListResult.FileDownloadStarted)
                        .onErrorReturn { FilesListResult.Error(it) }
                } else {
                    Observable.just<FilesListResult>(FilesListResult.RequestStorgePermission)
                }
            }
    }

    /**
     * The snapshot is copied when the stream is subscribed to. For example, if the shown files are
     * [image A, doc B, image C] and C is clicked, the urls are [A, C] and itemNumber is 1; if the
     * clicked eid is not among them, itemNumber is -1. Every image file needs a non-null fileUrl.
     */
    private fun openImagesScreen(clicked: FilesListAction.OnFileClicked): Observable<FilesListResult> =
        Single.fromCallable { currentShownFiles.toList() }
            .map<FilesListResult> { sessionFiles ->
                val list = sessionFiles.filter { isImageMimeType(it.mimeType) }
                FilesListResult.OpenImages(
                    imageUrls = list.map { it.fileUrl!! },
                    imageNames = list.map { it.name },
                    itemNumber = list.indexOfFirst { it.eid == clicked.fileEid }
                )
            }.toObservable()

    /**
     * The error is turned into an Error result before the concat, so LoadingFinished is still
     * emitted after a failure. It arrives 200 ms after the source completes, delayed on the timer
     * scheduler.
     */
    private fun Observable<FilesListResult>.addLoadingStateEvents(): Observable<FilesListResult> =
        onErrorReturn { FilesListResult.Error(it) }
            .startWithItem(FilesListResult.LoadingStarted)
            .concatWith(
                Observable.just<FilesListResult>(FilesListResult.LoadingFinished)
                    .delay(200, TimeUnit.MILLISECONDS, timerScheduler)
            )

    /**
     * folderName is null only for the root entry pushed by ChangeParentFolder.
     */
    data class NavigationItem(val folderEid: String, val folderName: String? = null)

}
