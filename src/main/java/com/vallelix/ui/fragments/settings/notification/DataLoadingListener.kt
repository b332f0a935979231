package com.vallelix.ui.fragments.settings.notification

/** A host told when a settings page has shown its data. */
interface DataLoadingListener {
    fun onDataLoaded()
}
