package com.vallelix.ui.view

/** What a button listener of [InformationBottomSheetDialog] may do with the dialog. */
interface InformationBottomSheetDialogInteractions {
    fun dismissDialog()
    fun disableButtons()
    fun enableButtons()
}
