/*
 * Switches all notifications of one type for a network on or off by choosing the service's enable
 * or disable call. The returned Completable comes straight from the service, so nothing is stored
 * locally here.
 */
package com.vallelix.usecase

import com.vallelix.api.GroupService
import io.reactivex.rxjava3.core.Completable
import javax.inject.Inject

class ConfigureAllGroupNotificationsUseCase @Inject constructor(
    private val groupService: GroupService
) {

    fun execute(
        networkEid: String,
        type: String,
        enable: Boolean
    ) = configureNotifications(networkEid, type, enable)

    private fun configureNotifications(networkEid: String, type: String, enable: Boolean): Completable {
        return if (enable) {
            groupService.enableAllNotifications(networkEid, type)
        } else {
            groupService.disableAllNotifications(networkEid, type)
        }
    }
}
