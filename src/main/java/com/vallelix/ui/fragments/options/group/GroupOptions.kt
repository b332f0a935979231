/*
 * Loads and shapes the options a user has on a group. The interactor turns each LoadData action
 * into a GetGroupOptionsUseCase call and wraps its result as LoadSucceed, and the mapper turns
 * each option model into a row with title, icon and description. switchMapMaybe drops a pending
 * request when a newer LoadData arrives, and a Maybe that completes empty emits no result.
 */
package com.vallelix.ui.fragments.options.group

import com.vallelix.model.domain.GroupOptionModel
import com.vallelix.usecase.GetGroupOptionsUseCase
import com.vallelix.usecase.GroupOptionType
import com.vallelix.viewmodel.rx.Interactor
import io.reactivex.rxjava3.core.ObservableTransformer
import javax.inject.Inject
import nl.vallelix.socrates.R

sealed class GroupOptionsResult {
    data class LoadSucceed(val groupOptions: List<GroupOptionModel>) : GroupOptionsResult()
}

data class GroupOptionsState(val groupOptions: List<GroupOptionUiModel>)

class GroupOptionsInteractor @Inject constructor(
    private val getGroupOptionsUseCase: GetGroupOptionsUseCase
) : Interactor<GroupOptionsAction, GroupOptionsResult> {

    /**
     * Only LoadData actions pass ofType; any other action type is ignored here.
     */
    override fun actionProcessor() = ObservableTransformer<GroupOptionsAction, GroupOptionsResult> { actions ->
        actions.ofType(GroupOptionsAction.LoadData::class.java).switchMapMaybe { action ->
            getGroupOptionsUseCase.execute(action.groupEid, action.networkEid).map<GroupOptionsResult>(GroupOptionsResult::LoadSucceed)
        }
    }
}

class GroupOptionsMapper @Inject constructor(private val stringProvider: GroupOptionsStringProvider) {

    fun mapGroupOption(model: GroupOptionModel) = GroupOptionUiModel(
        type = model.type,
        title = stringProvider.getTitle(model.type),
        icon = when (model.type) {
            // There is no else branch, so this compiles only while the cases cover every
            // GroupOptionType; a new type needs an icon here.
            GroupOptionType.JOIN, GroupOptionType.REQUEST_MEMBERSHIP -> R.drawable.ic_users_regular
            GroupOptionType.LEAVE -> R.drawable.ic_close
            GroupOptionType.TURN_ON_NOTIFICATIONS -> R.drawable.ic_checkmark
            GroupOptionType.TURN_OFF_NOTIFICATIONS -> R.drawable.ic_checkbox_neutral
        },
        description = stringProvider.getDescription(model)
    )
}
