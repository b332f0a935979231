package com.vallelix.ui.globalsearch

import androidx.annotation.DrawableRes
import com.vallelix.model.domain.MessageModel

/** A search hit; targetEid is what opening it navigates to (for comments, the parent message). */
data class SearchItemUiModel(
    val targetEid: String,
    val type: SearchItemType,
    val title: String,
    val subtitle: String,
    val image: ImageSource,
    val body: CharSequence? = null,
    val parentType: MessageModel.Type? = null
) : SearchUiModel() {

    enum class SearchItemType {
        USER, UPDATE, COMMENT, NEWS, PRIVATE_MESSAGE, DOCUMENT, EVENT, IMAGE, VIDEO, GROUP, POLL, UNKNOWN, BUSINESS_UNIT, DEPARTMENT;

        /** The domain type's name, as analytics reports it. */
        fun toOriginalName(): String = toDomainModel().name
    }

    sealed class ImageSource {
        data class Local(@DrawableRes val resId: Int) : ImageSource()
        data class Api(val url: String?) : ImageSource()
    }
}
