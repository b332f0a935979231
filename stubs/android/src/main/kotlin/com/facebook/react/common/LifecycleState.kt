// Stand-in for React Native's LifecycleState (served only as native builds that can't load on the JVM).
package com.facebook.react.common

enum class LifecycleState { BEFORE_CREATE, BEFORE_RESUME, RESUMED }
