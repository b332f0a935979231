/*
 * Defines every result the update interactor can emit, from loading progress and failure to a
 * successful load of an update, app update and translation.
 */
package com.vallelix.viewmodel.update

import com.vallelix.model.domain.AppUpdateModel
import com.vallelix.model.domain.TranslationModel
import com.vallelix.model.domain.UpdateModel
import com.vallelix.viewmodel.rx.Result

sealed class UpdateResult : Result {
    object LoadingStarted : UpdateResult()
    object LoadingFinished : UpdateResult()
    data class LoadingFailed(val throwable: Throwable) : UpdateResult()
    /**
     * Either model field may be null. Both are null when the loaded message is neither type.
     */
    data class LoadingSucceed(
        val update: UpdateModel? = null,
        val appUpdate: AppUpdateModel? = null,
        val translation: TranslationModel? = null,
    ) : UpdateResult()
}
