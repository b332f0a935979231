package com.vallelix.viewmodel.featured

import com.vallelix.model.domain.LinkValue
import com.vallelix.ui.models.FileUiModel

/**
 * Keeps only FileModel links, in their original order. The cast cannot fail because of the filter.
 */
internal fun collectFiles(result: FeaturedResult.LoadingSucceed): List<FileUiModel> {
    return result.links
        .filter { link -> link.linkValue is LinkValue.FileModel }
        .map { link ->
            val linkValue = link.linkValue as LinkValue.FileModel
            FileUiModel(
                link.title,
                linkValue.fileEid,
                linkValue.mimeType,
                FeaturedViewModel.formatter.format(linkValue.dateModified),
                linkValue.url
            )
        }
}

/**
 * Same as collectFiles for UrlModel links. Links of any other type appear in neither list.
 */
internal fun collectLinks(result: FeaturedResult.LoadingSucceed): List<LinkUiModel> {
    return result.links
        .filter { link -> link.linkValue is LinkValue.UrlModel }
        .map { link ->
            val linkValue = link.linkValue as LinkValue.UrlModel
            LinkUiModel(
                link.linkId,
                link.title,
                linkValue.url
            )
        }
}
