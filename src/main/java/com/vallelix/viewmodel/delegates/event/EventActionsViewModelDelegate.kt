/*
 * Lets a view model ask for event changes by turning each call into an EventAction and handing it
 * to postAction.
 */
package com.vallelix.viewmodel.delegates.event

import com.vallelix.model.domain.HasEventModel
import com.vallelix.ui.models.EventTileUiModel

interface EventActionsViewModelDelegate {
    fun cancelEvent(networkEid: String, eventEid: String)
    fun reinstateEvent(networkEid: String, eventEid: String)
    fun changeEventStatus(networkEid: String, event: EventTileUiModel, status: HasEventModel.EventResponse)

    class Impl : EventActionsViewModelDelegate {
        // Must be assigned before any method below runs; calling one earlier throws
        // UninitializedPropertyAccessException.
        lateinit var postAction: (action: EventAction) -> Unit

        override fun changeEventStatus(networkEid: String, event: EventTileUiModel, status: HasEventModel.EventResponse) {
            // Only the tile's eid is passed on; the rest of the tile model is not used.
            postAction(EventAction.ChangeEventStatus(networkEid, event.eid, status))
        }

        override fun reinstateEvent(networkEid: String, eventEid: String) {
            postAction(EventAction.ReinstateEvent(networkEid, eventEid))
        }

        override fun cancelEvent(networkEid: String, eventEid: String) {
            postAction(EventAction.CancelEvent(networkEid, eventEid))
        }
    }
}
