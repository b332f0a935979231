/*
 * Streams a parent message's comments paired with their translations, and drops stored
 * translations that no longer match the comment text. combineLatestWithPair joins the comment and
 * translation streams, and each distinct pair is checked on the IO scheduler. translatedCommentMap
 * remembers each comment as it was when a translation for it was seen, so later edits or deletions
 * can be detected. The pair is emitted as received.
 */
package com.vallelix.usecase

import com.vallelix.dagger.IoScheduler
import com.vallelix.model.domain.CommentModel
import com.vallelix.model.domain.TranslationModel
import com.vallelix.storage.repository.CommentsRepository
import com.vallelix.storage.repository.message.MessageTranslationRepository
import com.vallelix.util.combineLatestWithPair
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject

class LoadCommentsWithTranslationUseCase @Inject constructor(
    private val commentsRepository: CommentsRepository,
    private val messageTranslationRepository: MessageTranslationRepository,
    @IoScheduler private val scheduler: Scheduler,
) {

    /**
     * Keyed by comment eid and kept for the life of this instance, so it is shared across every
     * execute call and parent eid.
     */
    private val translatedCommentMap = ConcurrentHashMap<String, CommentModel>()

    fun execute(parentEid: String): Observable<Pair<List<CommentModel>, Map<String, TranslationModel>>> {
        return combineLatestWithPair(
            commentsRepository.observeComments(parentEid),
            messageTranslationRepository.observeByParentEid(parentEid)
        )
            .observeOn(scheduler)
            .distinctUntilChanged()
            .map {
                val comments = it.first
                val translations = it.second

                comments.forEach { comment ->
                    if (translatedCommentMap.containsKey(comment.eid)) {
                        val translatedComment = translatedCommentMap[comment.eid]
                        // For example, a comment translated while its body was "Hi" and later
                        // edited to "Hello" has its translation removed, and so does a deleted
                        // comment.
                        if (translatedComment?.body != comment.body || comment.isDeleted) {
                            messageTranslationRepository.remove(comment.eid)
                            translatedCommentMap.remove(comment.eid)
                        }
                    }
                    if (translations.containsKey(comment.eid)) {
                        // Records the current version of the comment so the next emission is
                        // compared against it.
                        translatedCommentMap[comment.eid] = comment
                    }
                }
                Pair(comments, translations)
            }
    }
}
