/*
 * Holds everything the files screen renders: loading and paging flags, the rows and the path
 * header. OneShot fields carry snackbars, navigation, errors, the image viewer, a folder opened
 * from search and a storage permission request.
 */
package com.vallelix.viewmodel.files

import com.vallelix.ui.models.FileUiModel
import com.vallelix.ui.state.UiStateWithId
import com.vallelix.ui.state.UiStateWithIdDelegate
import com.vallelix.viewmodel.rx.OneShot

data class FilesListState(
    val isLoading: Boolean,
    val isLastPage: Boolean,
    val items: List<FileUiModel>,
    /** The path from the root to the shown folder; null at the root. */
    val parentFolderName: CharSequence?,
    val showSnackbar: OneShot<SnackbarType>,
    val navigation: OneShot<NavigationAction>,
    val error: OneShot<Throwable>,
    val openImagesScreen: OneShot<ImagesScreen>,
    val openFolderScreen: OneShot<FilesListInteractor.NavigationItem>,
    val requestStoragePermission: OneShot<Unit>
) : UiStateWithId by UiStateWithIdDelegate() {
    enum class SnackbarType { DOWNLOAD_STARTED }

    /**
     * IN follows a NavigatedIn result and OUT follows NavigatedOut.
     */
    enum class NavigationAction { IN, OUT }

    /**
     * Built from OpenImages, whose itemNumber becomes selectedPosition.
     */
    data class ImagesScreen(val selectedPosition: Int, val imageUrls: List<String>, val imageNames: List<String>)
}
