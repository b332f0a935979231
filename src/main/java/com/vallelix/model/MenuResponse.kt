/*
 * Gson-mapped menu payload: a collection of items, each with a type and a context holding URI,
 * title, icon and new-tab flag. The raw type is nullable and read through a getter that
 * substitutes UNKNOWN.
 */
package com.vallelix.model

import com.google.gson.annotations.SerializedName
import java.net.URI

data class MenuResponse(
    @SerializedName("collection") val menuItems: List<MenuItem>,
) {
    data class MenuItem(
        @SerializedName("type") val _type: MenuType?,
        val context: MenuContext,
    ) {
        // Types the client does not know come in as null
        val type: MenuType
            get() = _type ?: MenuType.UNKNOWN

        enum class MenuType {
            @SerializedName("feature")
            FEATURE,

            @SerializedName("app")
            APP,

            @SerializedName("page")
            PAGE,

            @SerializedName("link")
            LINK,

            /**
             * Has no SerializedName of its own; client code reaches it through the type getter
             * when the raw value is null.
             */
            UNKNOWN,
        }
    }

    data class MenuContext(
        @SerializedName("EID") val eid: String? = null,
        val uri: URI,
        val title: String,
        val icon: MenuIcon,
        val newTab: Boolean = false,
    )

    data class MenuIcon(
        val url: String? = null,
        val unicode: String? = null,
        val name: String? = null,
    )
}
