// Stand-in for React Native's @ReactModule (served only as native builds that can't load on the JVM).
package com.facebook.react.module.annotations

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactModule(val name: String)
