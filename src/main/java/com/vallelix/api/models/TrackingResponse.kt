/*
 * Consent reply from TrackingService; data and its trackingInfo may each be null.
 */
package com.vallelix.api.models

import com.vallelix.model.EndUserMetaData

data class TrackingResponse(val data: Data?) {
    data class Data(val trackingInfo: EndUserMetaData.TrackingInfo?)
}
