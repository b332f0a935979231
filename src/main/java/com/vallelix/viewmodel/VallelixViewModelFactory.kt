package com.vallelix.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import javax.inject.Inject
import javax.inject.Provider

class VallelixViewModelFactory @Inject constructor(private val creators: Map<Class<out ViewModel>, @JvmSuppressWildcards Provider<ViewModel>>) :
    ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // first try direct map lookup
        var creator = creators[modelClass]

        // fallback to the first assignable class
        if (creator == null) {
            // When several keys are subtypes of modelClass, map iteration order picks the creator.
            creator = creators.entries
                .firstOrNull { modelClass.isAssignableFrom(it.key) }
                ?.value
        }

        // check if we've found a creator
        if (creator == null) {
            throw IllegalArgumentException("unknown model class $modelClass")
        }

        // wrap any failure from the provider
        try {
            // The cast is unchecked, so a provider returning the wrong type fails at the caller,
            // not here.
            return creator.get() as T
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }
}
