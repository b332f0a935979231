/*
 * Qualifiers that tell apart the five RxJava Scheduler bindings AppModule provides, so an
 * injection site names the thread pool it wants.
 */
package com.vallelix.dagger

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class IoScheduler

@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class UiScheduler

@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class ComputationScheduler

@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class SingleThreadScheduler

@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class TimerScheduler
