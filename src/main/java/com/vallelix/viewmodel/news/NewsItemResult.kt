/*
 * Results for loading one news item: start, finish, failure, or success with the news, its
 * translation when there is one, and the feature toggle.
 */
package com.vallelix.viewmodel.news

import com.vallelix.model.domain.NewsModel
import com.vallelix.model.domain.TranslationModel
import com.vallelix.storage.repository.featuretoggle.FeatureToggleModel
import com.vallelix.viewmodel.rx.Result

sealed class NewsItemResult : Result {
    object LoadingStarted : NewsItemResult()
    object LoadingFinished : NewsItemResult()
    data class LoadingFailed(val throwable: Throwable) : NewsItemResult()
    data class LoadingSucceed(val news: NewsModel, val translation: TranslationModel? = null, val featureToggle: FeatureToggleModel) : NewsItemResult()
}
