/*
 * Maps each UI search item type onto the domain type of the same name, so a type chosen in the UI
 * can be passed to use-case code.
 */
package com.vallelix.ui.globalsearch

import com.vallelix.usecase.model.SearchItemType

/**
 * The when has no else branch and is used as an expression, so it must cover every UI constant;
 * adding a constant without a mapping here fails to compile. UNKNOWN maps across like any other
 * value.
 */
fun SearchItemUiModel.SearchItemType.toDomainModel() = when (this) {
    SearchItemUiModel.SearchItemType.USER -> SearchItemType.USER
    SearchItemUiModel.SearchItemType.UPDATE -> SearchItemType.UPDATE
    SearchItemUiModel.SearchItemType.COMMENT -> SearchItemType.COMMENT
    SearchItemUiModel.SearchItemType.NEWS -> SearchItemType.NEWS
    SearchItemUiModel.SearchItemType.PRIVATE_MESSAGE -> SearchItemType.PRIVATE_MESSAGE
    SearchItemUiModel.SearchItemType.DOCUMENT -> SearchItemType.DOCUMENT
    SearchItemUiModel.SearchItemType.EVENT -> SearchItemType.EVENT
    SearchItemUiModel.SearchItemType.IMAGE -> SearchItemType.IMAGE
    SearchItemUiModel.SearchItemType.VIDEO -> SearchItemType.VIDEO
    SearchItemUiModel.SearchItemType.GROUP -> SearchItemType.GROUP
    SearchItemUiModel.SearchItemType.POLL -> SearchItemType.POLL
    SearchItemUiModel.SearchItemType.UNKNOWN -> SearchItemType.UNKNOWN
    SearchItemUiModel.SearchItemType.BUSINESS_UNIT -> SearchItemType.BUSINESS_UNIT
    SearchItemUiModel.SearchItemType.DEPARTMENT -> SearchItemType.DEPARTMENT
}
