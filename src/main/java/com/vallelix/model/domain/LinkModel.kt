/*
 * A plain data holder that ties a link's id and title to its LinkValue.
 */
package com.vallelix.model.domain

data class LinkModel(
    val linkId: Long,
    val title: String,
    val linkValue: LinkValue
)
