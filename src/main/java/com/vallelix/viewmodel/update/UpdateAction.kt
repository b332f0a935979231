/*
 * Defines the single action that loads an update, optionally with a translation.
 */
package com.vallelix.viewmodel.update

import com.vallelix.viewmodel.rx.Action

sealed class UpdateAction : Action {
    data class LoadData(val networkEid: String, val messageEid: String, val withTranslation: Boolean) : UpdateAction()
}
