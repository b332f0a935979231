/*
 * Toggles notifications for one group optimistically. The local database and repository copy are
 * changed first, then the server is called, and then the group is fetched from the server and
 * stored again.
 */
package com.vallelix.usecase

import com.vallelix.api.GroupService
import com.vallelix.model.domain.toModel
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.GroupRepository
import io.reactivex.rxjava3.core.Completable
import javax.inject.Inject

class ConfigureGroupNotificationsUseCase @Inject constructor(
    private val groupService: GroupService,
    private val groupRepository: GroupRepository,
    private val dbHandler: IDBHandler
) {

    fun execute(
        networkEid: String,
        groupEid: String,
        enable: Boolean
    ): Completable = configureNotification(networkEid, groupEid, enable)
        .startWith(
            Completable.fromCallable {
                configureLocally(groupEid, enable)
            }
        )
        .doOnError {
            configureLocally(groupEid, !enable)
        }
        .andThen(syncGroup(networkEid, groupEid))

    private fun configureNotification(networkEid: String, groupEid: String, enable: Boolean): Completable {
        // The service Completable is created only on subscription, after the local write has run.
        return Completable.defer {
            if (enable) {
                groupService.enableNotifications(networkEid, groupEid)
            } else {
                groupService.disableNotifications(networkEid, groupEid)
            }
        }
    }

    /**
     * A group without end-user metadata keeps null metadata. A missing group throws a
     * NullPointerException at !!, which fails the Completable. The database is written before the
     * repository is updated.
     */
    private fun configureLocally(groupEid: String, enable: Boolean) {
        val group = dbHandler.getGroup(groupEid)
            .let {
                val endUserMetadata = it?.endUserMetadata?.copy(notificationsEnabled = enable)
                it!!.copy(endUserMetadata = endUserMetadata)
            }
        dbHandler.addGroup(group)
        group.toModel().let(groupRepository::updateGroup)
    }

    /**
     * The server copy overwrites both stores. A failure here does not revert the local flag,
     * because doOnError sits before andThen.
     */
    private fun syncGroup(networkEid: String, groupEid: String): Completable {
        return Completable.defer {
            groupService.getGroup(networkEid, groupEid)
                .flatMapCompletable { group ->
                    Completable.fromCallable {
                        dbHandler.addGroup(group)
                        group.toModel().let(groupRepository::updateGroup)
                    }
                }
        }
    }
}
