/*
 * Keeps one locally stored toggle model and derives an API version string from it. The init block
 * loads the model once on the IO scheduler and pushes it into a replaying subject, which observe,
 * get and apply then read from. save writes the model as JSON to shared preferences, emits it to
 * subscribers and clears the memoised version. apiVersion works out the highest version from the
 * current model on first read and then reuses that value until the next save.
 */
package com.vallelix.storage.repository.featuretoggle

import javax.inject.Inject
import javax.inject.Singleton
import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.vallelix.Environment
import com.vallelix.dagger.IoScheduler
import com.vallelix.util.apiVersionsComparator
import com.vallelix.util.extractApiVersions

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.subjects.BehaviorSubject

/** Used for local toggles and ApiVersion obtaining */
@Singleton
class LocalFeatureToggleRepository @Inject constructor(
    private val context: Context,
    private val gson: Gson,
    private val environment: Environment,
    @IoScheduler private val scheduler: Scheduler
) {
    /**
     * Replays the latest model to each new subscriber, but it holds nothing until the init load
     * emits, so get and observe wait for that first value.
     */
    private val cache = BehaviorSubject.create<LocalFeatureToggleModel>()

    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Memoised apiVersion result; save resets it and the apiVersion getter fills it, both under
     * the lock on this.
     */
    @Volatile
    private var cachedApiVersion: String? = null

    init {
        // Stored toggles are only honoured on development builds
        Completable.fromCallable {
            // A missing preference also falls back to a default-constructed model.
            val model = when {
                environment.isDevelopmentBuild ->
                    prefs
                        .getString(PREF_TOGGLES, null)
                        ?.let { gson.fromJson(it, LocalFeatureToggleModel::class.java) }
                        ?: LocalFeatureToggleModel()
                else -> LocalFeatureToggleModel()
            }

            cache.onNext(model)
        }
            .subscribeOn(scheduler)
            .subscribe()
    }

    fun observe(): Observable<LocalFeatureToggleModel> =
        cache
            .observeOn(scheduler)
            .distinctUntilChanged()

    fun get(): Single<LocalFeatureToggleModel> =
        cache
            .observeOn(scheduler)
            .firstOrError()

    /**
     * Blocks the caller until a model is available, then saves whatever the receiver lambda
     * returns, e.g. apply { copy(...) }.
     */
    fun apply(action: LocalFeatureToggleModel.() -> LocalFeatureToggleModel) {
        val model = get().blockingGet()

        save(model.action())
    }

    @Synchronized
    fun save(model: LocalFeatureToggleModel) {
        // Drops the memoised version so the next apiVersion read recomputes it from the newly
        // saved toggles.
        cachedApiVersion = null

        val json = gson.toJson(model)

        prefs
            .edit()
            .putString(PREF_TOGGLES, json)
            .apply()
        // Emitted after the preference edit is queued, so subscribers only see a model that has
        // already been handed to storage.
        cache.onNext(model)
    }

    val apiVersion: Single<String>
        get() = get().map { model ->
            synchronized(this) {
                // Once a value is memoised it is returned without looking at the incoming model,
                // until save resets it.
                if (cachedApiVersion == null) {
                    val version = when {
                        environment.isDevelopmentBuild -> {
                            // A model with no extractable versions yields null here, so the
                            // default version is used.
                            calculateApiVersion(model) ?: DEFAULT_API_VERSION
                        }
                        else -> DEFAULT_API_VERSION
                    }
                    cachedApiVersion = version
                    version
                } else {
                    checkNotNull(cachedApiVersion)
                }
            }
        }

    /**
     * Picks the greatest extracted version by the shared comparator and returns null when the list
     * is empty.
     */
    private fun calculateApiVersion(model: LocalFeatureToggleModel): String? {
        val apiVersions = extractApiVersions(model)

        return apiVersions.maxWithOrNull(apiVersionsComparator())
    }

    companion object {
        private const val PREFS_NAME = "toggles_prefs"
        private const val PREF_TOGGLES = "toggles"
        private const val DEFAULT_API_VERSION = "1.11.1"
    }
}
