/*
 * Inputs to the recipients interactor: LoadData starts watching stored recipients, and LoadMore
 * requests the page at offset.
 */
package com.vallelix.viewmodel.recipeints

sealed class MessageRecipientsListAction {
    data class LoadData(val networkEid: String, val messageEid: String) : MessageRecipientsListAction()
    data class LoadMore(val networkEid: String, val messageEid: String, val offset: Int) : MessageRecipientsListAction()
}
