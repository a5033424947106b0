/*
 * Scopes a statement can carry, with a lookup from constant name to value.
 */
package com.daldario.cloud.core.model

@Deprecated("Will be removed in future release")
enum class StatementScope {
    NanoBotScope,
    BoldScope,
    AsyncScope,
    UnknownScope;

    companion object {
        /**
         * Matching is exact and case-sensitive; "UnknownScope" and any other string return
         * fallbackScope.
         */
        fun find(name: String, fallbackScope: StatementScope) =
            when (name) {
                "NanoBotScope" -> NanoBotScope
                "BoldScope" -> BoldScope
                "AsyncScope" -> AsyncScope
                else -> fallbackScope
            }
    }
}
