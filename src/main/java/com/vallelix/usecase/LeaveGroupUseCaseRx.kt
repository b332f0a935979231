package com.vallelix.usecase

import com.vallelix.api.VallelixService
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.domain.toModel
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.GroupRepository
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

/** The mirror of JoinGroupUseCaseRx. */
class LeaveGroupUseCaseRx @Inject constructor(
    private val groupRepository: GroupRepository,
    private val dbHandler: IDBHandler,
    private val api: VallelixService,
    @IoScheduler private val scheduler: Scheduler,
) {
    /**
     * Leaves, then fetches the group so the stored copy shows the membership gone. A group that can't be read
     * after leaving (a secret one) keeps its stored copy; leaving still succeeded.
     */
    fun execute(networkEid: String, groupEid: String): Completable =
        api.leaveGroup(networkEid, groupEid).asCompletable()
            .andThen(Completable.create { emitter ->
                api.getGroup(networkEid, groupEid).enqueue({ group ->
                    group?.let {
                        dbHandler.addGroup(it)
                        groupRepository.updateGroup(it.toModel())
                    }
                    emitter.onComplete()
                }, { emitter.onComplete() })
            })
            .observeOn(scheduler)
}
