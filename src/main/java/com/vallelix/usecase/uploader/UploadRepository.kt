/*
 * Keeps an in-memory table of uploads keyed by a generated Long id and publishes it through a
 * BehaviorSubject, so each observer gets the current table at once and again after every change.
 * The internal methods add an upload as Scheduled, move it to InProgress, Finished or Failed, or
 * delete it; each takes the lock, changes the table held by the subject and emits it with onNext.
 * The observe methods switch to the injected scheduler and map each emitted table to one entry or
 * to one message's uploads, dropping repeats.
 */
package com.vallelix.usecase.uploader

import com.gojuno.koptional.Optional
import com.gojuno.koptional.toOptional
import com.vallelix.dagger.IoScheduler
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.concurrent.withLock

@Singleton
class UploadRepository @Inject constructor(
    @IoScheduler private val scheduler: Scheduler
) {
    /**
     * One lock guards every write and the id counter, so reading the subject's value, changing it
     * and emitting it happen as one step.
     */
    private val uploadsLock = ReentrantLock(false)
    /**
     * Starts with an empty map, so the value!! reads in the write methods always find a table and
     * new subscribers get one at once.
     */
    private val uploads = BehaviorSubject.createDefault<ConcurrentHashMap<Long, UploadModel>>(
        ConcurrentHashMap()
    )

    // Ids are never reused, so removed uploads can't make a new one overwrite an existing entry
    private var nextUploadId = 0L

    /**
     * Emits an empty Optional while the id is absent or after it is deleted; distinctUntilChanged
     * drops emits where this entry is unchanged, such as changes to other uploads.
     */
    fun observeUploadById(id: Long): Observable<Optional<UploadModel>> =
        uploads
            .observeOn(scheduler)
            .map { uploads ->
                uploads[id].toOptional()
            }
            .distinctUntilChanged()

    /**
     * Sorting by id gives the order the uploads were saved in, since each save takes the next id.
     */
    fun observeUploadByMessageId(messageId: String): Observable<List<UploadModel>> =
        uploads
            .observeOn(scheduler)
            .map { uploads ->
                uploads.values
                    .filter { it.messageId == messageId }
                    .sortedBy { it.id }
            }
            .distinctUntilChanged()

    /**
     * Builds a new map without this message's uploads and emits it, instead of removing entries
     * from the current one.
     */
    fun clearUploads(messageEid: String) {
        uploadsLock.withLock {
            uploads.value!!
                .filter { it.value.messageId != messageEid }
                .let { filteredUploads ->
                    uploads.onNext(ConcurrentHashMap(filteredUploads))
                }
        }
    }

    internal fun saveNewUpload(
        fileUri: String,
        messageId: String,
        name: String,
        fileSize: Long,
        mimeType: String,
        metadata: String?,
        uploadType: String?
    ): Long =
        uploadsLock.withLock {
            with(uploads.value!!) {
                // Post-increment hands out the current value, so the first save gets 0 and the
                // next gets 1.
                val id = nextUploadId++
                this[id] = UploadModel(
                    id,
                    messageId,
                    name,
                    mimeType,
                    fileUri,
                    fileSize,
                    metadata,
                    UploadModel.State.Scheduled,
                    uploadType
                )
                uploads.onNext(this)
                return@withLock id
            }
        }

    internal fun onFailed(id: Long) {
        // Unknown ids, for example ones already deleted or cleared, are ignored and nothing is
        // emitted.
        uploadsLock.withLock { with(uploads.value!!) {
            this[id]?.let {
                this[id] = it.copy(
                    state = UploadModel.State.Failed
                )
                uploads.onNext(this)
            }
        } }
    }

    internal fun onFinished(id: Long, uploadEid: String) {
        uploadsLock.withLock { with(uploads.value!!) {
            // As in onFailed, an unknown id changes nothing and emits nothing.
            this[id]?.let {
                this[id] = it.copy(
                    state = UploadModel.State.Finished(uploadEid)
                )
                uploads.onNext(this)
            }
        } }
    }

    internal fun onStarted(id: Long) {
        uploadsLock.withLock { with(uploads.value!!) {
            this[id]?.let {
                this[id] = it.copy(
                    state = UploadModel.State.InProgress(0)
                )
                uploads.onNext(this)
            }
        } }
    }

    internal fun deleteUpload(id: Long) {
        uploadsLock.withLock { with(uploads.value!!) {
            // Removing an absent id does nothing, but the table is still emitted.
            remove(id)
            uploads.onNext(this)
        } }
    }
}
