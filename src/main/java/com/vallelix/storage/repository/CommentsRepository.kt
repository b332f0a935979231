/*
 * Gives a live list of comments under one parent. It reloads from the database handler on every
 * update trigger.
 */
package com.vallelix.storage.repository

import javax.inject.Inject
import javax.inject.Singleton
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.domain.CommentModel
import com.vallelix.storage.IDBHandler
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler

@Singleton
class CommentsRepository @Inject constructor(
    private val dbHandler: IDBHandler,
    private val dbUpdateTrigger: DBUpdateTrigger,
    @IoScheduler private val ioScheduler: Scheduler,
) {

    fun observeComments(parentEid: String): Observable<List<CommentModel>> {
        // Observing Global lets every trigger through, throttled to one load per 100 ms, plus one
        // load at subscription.
        return dbUpdateTrigger
            .observe(DBUpdateTriggerIndex.Global)
            .observeOn(ioScheduler)
            .map { dbHandler.getComments(parentEid).reversed() }
            .distinctUntilChanged()
            .map { comments ->
                comments.map { CommentModel.fromLegacyMessage(it) }
            }
    }
}
