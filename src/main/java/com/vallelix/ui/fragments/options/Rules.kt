package com.vallelix.ui.fragments.options

@DslMarker
annotation class RuleMarker

/** The values a rule accepts; filled with add() inside the rule's DSL block. */
@RuleMarker
class RuleType<T> : ArrayList<T>()

/** Values paired with whether they are allowed (true) or denied (false). */
@RuleMarker
class RuleTypeMap<T> : ArrayList<Pair<Boolean, T>>()
