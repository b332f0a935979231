/*
 * Requests the files view model posts: fresh loads and pages with an optional search, folder
 * changes, file clicks, and stepping back out of a folder.
 */
package com.vallelix.viewmodel.files

sealed class FilesListAction {
    data class LoadData(val search: String?) : FilesListAction()
    /**
     * The view model posts offset 0 for the first page.
     */
    data class LoadMore(val networkEid: String, val search: String?, val offset: Int) : FilesListAction()
    data class ChangeParentFolder(val parentFolderEid: String) : FilesListAction()
    data class OnFileClicked(
        val networkEid: String,
        val fileEid: String,
        val fileName: String,
        val mimeType: String,
        val url: String?,
        val isFromSearch: Boolean
    ) : FilesListAction()
    object PopNavigation : FilesListAction()
}
