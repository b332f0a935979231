/*
 * Shows one folder's files, keeps the path of folders entered below a root, and turns clicks into
 * actions for the interactor. initFiles picks the root, clears the path, then posts
 * ChangeParentFolder and the first load. loadMore and the click methods post further actions. The
 * reducer maps each result to FilesListState and, on navigation results, also updates path, so the
 * path header follows NavigatedIn and NavigatedOut.
 */
package com.vallelix.viewmodel.files

import com.vallelix.VallelixApplication
import com.vallelix.dagger.ComputationScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.model.domain.FileModel
import com.vallelix.model.domain.isDirectory
import com.vallelix.ui.models.FileUiModel
import com.vallelix.usecase.FilesStringProvider
import com.vallelix.usecase.StringProvider
import com.vallelix.util.SharedStorageUtils
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.rx.RxViewModel
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

class FilesListViewModel @Inject constructor(
    interactor: FilesListInteractor,
    @UiScheduler uischeduler: Scheduler,
    @ComputationScheduler computationScheduler: Scheduler,
    private val sharedStorageUtils: SharedStorageUtils,
    private val filesStringProvider: FilesStringProvider,
    private val stringProvider: StringProvider
) : RxViewModel<FilesListAction, FilesListResult, FilesListState>(interactor, uischeduler, computationScheduler) {

    /** The folder this list opened (its root), where a files search starts. */
    var rootFolderEid: String? = null
        /**
         * Only initFiles sets this. It also lets initFiles skip reopening the same root.
         */
        private set

    /** The folders entered below the root, kept in step with the interactor's navigation. */
    @Volatile
    private var path: List<FileModel.PathItem> = emptyList()

    /**
     * Throws when shared storage holds no network eid, so every method that builds an action from
     * it fails the same way.
     */
    val networkEid: String get() = sharedStorageUtils.networkEid!!

    override val defaultState: FilesListState
        get() = FilesListState(
            isLoading = true, isLastPage = false, items = emptyList(), parentFolderName = null,
            showSnackbar = OneShot.empty(), navigation = OneShot.empty(), error = OneShot.empty(),
            openImagesScreen = OneShot.empty(), openFolderScreen = OneShot.empty(), requestStoragePermission = OneShot.empty()
        )

    override fun stateReducer(): (FilesListState, FilesListResult) -> FilesListState = { state, result ->
        when (result) {
            is FilesListResult.ItemsLoaded -> state.copy(items = result.files.map { it.toUiModel() })
            is FilesListResult.HasMoreChanged -> state.copy(isLastPage = !result.hasMore)
            is FilesListResult.NavigatedIn -> {
                // Only the reducer grows or shrinks path, one level per navigation result;
                // initFiles only resets it.
                path = path + FileModel.PathItem(result.folderEid, result.folderName)
                state.copy(parentFolderName = formatPath(), navigation = OneShot(FilesListState.NavigationAction.IN))
            }
            is FilesListResult.NavigatedOut -> {
                // dropLast on an empty path gives an empty path, so an extra NavigatedOut leaves
                // the header null.
                path = path.dropLast(1)
                state.copy(parentFolderName = formatPath(), navigation = OneShot(FilesListState.NavigationAction.OUT))
            }
            is FilesListResult.OpenFolderFromSearch ->
                state.copy(openFolderScreen = OneShot(FilesListInteractor.NavigationItem(result.folderEid, result.folderName)))
            is FilesListResult.OpenImages ->
                state.copy(openImagesScreen = OneShot(FilesListState.ImagesScreen(result.itemNumber, result.imageUrls, result.imageNames)))
            is FilesListResult.Error -> state.copy(isLoading = false, error = OneShot(result.throwable))
            FilesListResult.FileDownloadStarted -> state.copy(showSnackbar = OneShot(FilesListState.SnackbarType.DOWNLOAD_STARTED))
            FilesListResult.RequestStorgePermission -> state.copy(requestStoragePermission = OneShot(Unit))
            FilesListResult.LoadingStarted -> state.copy(isLoading = true)
            FilesListResult.LoadingFinished -> state.copy(isLoading = false)
        }
    }

    /**
     * Returns null at the root so the state shows no path header there.
     */
    private fun formatPath(): CharSequence? = if (path.isEmpty()) null else filesStringProvider.formatPath(path)

    private fun FileModel.toUiModel(): FileUiModel {
        val date = stringProvider.formatDate(createdDate)
        // Folders show only the creation date; files show the size, a middle dot, then the date.
        return FileUiModel(name, eid, mimeType, if (isDirectory) date else "${filesStringProvider.getFileSize(size)} · $date", fileUrl)
    }

    /** Opens the folder (the network's root folder when null); the same folder again keeps the navigation. */
    fun initFiles(parentFolderEid: String?, search: String?) {
        // The constructor is fixed by the hand-written factory, so the network is read through the app graph.
        val folderEid = parentFolderEid ?: VallelixApplication.appComponent.dbHandler.getNetwork(networkEid)?.rootFolderEid ?: return
        // folderEid is the eid that was passed in, otherwise the network's root folder. When the
        // network or its root is unknown, the method has already returned. Reopening the current
        // root also returns here, keeping the path and the loaded list.
        if (folderEid == rootFolderEid) return
        rootFolderEid = folderEid
        // A new root starts with no entered folders.
        path = emptyList()
        postAction(FilesListAction.ChangeParentFolder(folderEid))
        loadFiles(search)
    }

    fun loadFiles(search: String?) {
        postAction(FilesListAction.LoadData(search))
        // Offset 0 requests the first page after LoadData.
        postAction(FilesListAction.LoadMore(networkEid, search, 0))
    }

    fun loadMore(offset: Int, search: String?) = postAction(FilesListAction.LoadMore(networkEid, search, offset))

    fun onFileClicked(file: FileUiModel, isFromSearch: Boolean) =
        postAction(FilesListAction.OnFileClicked(networkEid, file.eid, file.title, file.mimeType, file.url, isFromSearch))

    fun parentFolderClicked() = postAction(FilesListAction.PopNavigation)
}
