/*
 * Runs when a full search finishes and marks resultFlag true, undoing the cleared value that
 * LoadProcessorFunction set when the query began.
 */
package com.vallelix.ui.globalsearch.results

import com.gojuno.koptional.toOptional

import io.reactivex.rxjava3.functions.Consumer

internal class LoadingFinishedConsumer(
    private val queryFunction: LoadQueryFunction
) : Consumer<GlobalSearchResultsResult.LoadingFinished> {

    override fun accept(finished: GlobalSearchResultsResult.LoadingFinished) {
        queryFunction.processor.transformer.interactor.resultFlag.onNext(true.toOptional())
    }
}
