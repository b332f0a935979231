package com.vallelix.controller.adapter.delegates.renderers

/** Draws one aspect of a model into a view it was built with. */
interface Rendererer<T> {
    fun render(item: T)
}
