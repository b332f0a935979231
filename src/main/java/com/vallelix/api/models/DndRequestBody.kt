/*
 * Body of VallelixService.setDnd, carrying only the on or off flag.
 */
package com.vallelix.api.models

data class DndRequestBody(val dndEnabled: Boolean)
