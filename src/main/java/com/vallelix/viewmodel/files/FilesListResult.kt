/*
 * Results the files view model reduces into FilesListState: loaded rows, paging, navigation, image
 * viewing, errors, downloads, permission requests and loading flags.
 */
package com.vallelix.viewmodel.files

import com.vallelix.model.domain.FileModel

sealed class FilesListResult {
    data class ItemsLoaded(val isSearch: Boolean, val files: List<FileModel>) : FilesListResult()
    /**
     * The reducer stores this inverted, as isLastPage.
     */
    data class HasMoreChanged(val hasMore: Boolean) : FilesListResult()
    data class NavigatedIn(val folderName: String, val folderEid: String) : FilesListResult()
    data class NavigatedOut(val folderName: String?, val folderEid: String) : FilesListResult()
    data class OpenFolderFromSearch(val folderName: String, val folderEid: String) : FilesListResult()
    /**
     * itemNumber becomes the image viewer's selected position.
     */
    data class OpenImages(val imageUrls: List<String>, val imageNames: List<String>, val itemNumber: Int) : FilesListResult()
    data class Error(val throwable: Throwable) : FilesListResult()
    object FileDownloadStarted : FilesListResult()
    object RequestStorgePermission : FilesListResult()
    object LoadingStarted : FilesListResult()
    object LoadingFinished : FilesListResult()
}
