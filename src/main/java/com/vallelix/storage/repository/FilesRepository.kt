/*
 * Caches files in memory as a list of eids per collection key, plus one shared map from eid to
 * model, so a file saved under one key is also seen by every collection that lists its eid. Writes
 * replace or extend a collection, overwrite the models and then re-emit the whole collection map.
 * Observers resolve their own key's eids into models on the scheduler and pass a list on only when
 * it has changed.
 */
package com.vallelix.storage.repository

import javax.inject.Inject
import javax.inject.Singleton
import com.vallelix.dagger.IoScheduler
import com.vallelix.extensions.emptyToNull
import com.vallelix.model.domain.FileModel
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.concurrent.ConcurrentHashMap

@Singleton
class FilesRepository @Inject constructor(@IoScheduler private val scheduler: Scheduler) {

    // stores each file collection's file eids by its key
    // e.g. parentFolderEid -> [file1Eid, file4Eid]
    //      parentFolderEid_collectionToken -> [file2Eid, file3Eid]
    private val filesCollections = BehaviorSubject.createDefault(ConcurrentHashMap<String, List<String>>())

    // stores files by their eid
    private val filesByEid = ConcurrentHashMap<String, FileModel>()

    fun observeFiles(key: String): Observable<List<FileModel>> =
        filesCollections.observeOn(scheduler)
            .map { it.getFiles(key) }
            .distinctUntilChanged()

    fun saveFiles(key: String, files: List<FileModel>) {
        val storage = filesCollections.value!!
        storage[key] = files.map { it.eid }
        files.forEach {
            filesByEid[it.eid] = it
        }
        filesCollections.onNext(storage)
    }

    fun addFiles(key: String, files: List<FileModel>) {
        val storage = filesCollections.value!!

        // getFiles drops existing eids whose model is missing before the new files are appended,
        // and duplicate eids are kept.
        storage[key] = (storage.getFiles(key) + files).map { it.eid }
        files.forEach {
            filesByEid[it.eid] = it
        }

        filesCollections.onNext(storage)
    }

    fun createCompoundKey(parentFolderEid: String, collectionToken: String?): String =
        if (collectionToken?.emptyToNull() != null) "${parentFolderEid}_$collectionToken" else parentFolderEid

    private fun ConcurrentHashMap<String, List<String>>.getFiles(key: String): List<FileModel> =
        this[key]
            ?.mapNotNull { filesByEid[it] }
            ?: listOf()
}
