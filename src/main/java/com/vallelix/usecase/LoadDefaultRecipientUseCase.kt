/*
 * Resolves the default recipient group for composing a message in a network. execute gets the
 * membership groups in one of two ways: it uses the cached list when that has entries, or
 * otherwise asks MembershipsService to fetch them and waits for its initialization callback. It
 * converts the groups to RecipientGroup, then switches to the IO scheduler and lets
 * RecipientsHelper pick the default for the message type.
 */
package com.vallelix.usecase

import com.vallelix.controller.recipient.RecipientsHelper
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.Group
import com.vallelix.model.toRecipientGroup
import com.vallelix.model.RecipientGroup
import com.vallelix.model.domain.MessageModel
import com.vallelix.model.domain.RecipientGroupModel
import com.vallelix.model.domain.toModel
import com.vallelix.service.MembershipsService
import com.vallelix.util.tryOnSuccess
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import javax.inject.Inject

class LoadDefaultRecipientUseCase @Inject constructor(
        private val membershipService: MembershipsService,
        private val getNetworkUseCase: GetNetworkUseCase,
        private val userUseCase: GetUserUseCase,
        @param:IoScheduler private val ioScheduler: Scheduler
) {

    /**
     * Emits a pair of the chosen group as a model, or null when the helper picks none, plus
     * whether it is a single recipient; composeMessageType defaults to UPDATE.
     */
    fun execute(networkEid: String, composeMessageType: MessageModel.Type = MessageModel.Type.UPDATE): Single<Pair<RecipientGroupModel?, Boolean>> {
        return Single.create { emitter: SingleEmitter<List<RecipientGroup>> ->
            val activeGroups = membershipService.groups

            if (activeGroups.isNotEmpty()) {
                val activeGroupsReformated = activeGroups.map { it.toRecipientGroup() }
                emitter.tryOnSuccess(activeGroupsReformated)
            } else {
                val currentUser = userUseCase.getActiveUser()

                // The active user's eid is passed along, or null when there is no active user, and
                // the Single stays pending until onGroupsInitialized fires.
                membershipService.fetchGroups(networkEid, currentUser?.eid)
                membershipService.addInitializationListener(object : MembershipsService.InitializationListener {
                    override fun onGroupsInitialized(initializedGroups: List<Group>) {

                        val groupsReformated = initializedGroups.map { it.toRecipientGroup() }
                        emitter.tryOnSuccess(groupsReformated)
                    }
                })
            }
        }
                .observeOn(ioScheduler)
                .map { groups: List<RecipientGroup> ->
                    val defaultRecipientGroup = RecipientsHelper.getDefaultRecipientGroup(
                            groups,
                            networkEid,
                            getNetworkUseCase,
                            composeMessageType
                    )

                    // The == true comparison turns a missing default group into false rather than
                    // null.
                    Pair(
                            defaultRecipientGroup?.group?.toModel(),
                            defaultRecipientGroup?.isSingleRecipient == true
                    )
                }
    }
}
