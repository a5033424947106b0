// Stand-in for the chat vendor's messenger transport (not served by any registry): storage of the session token.
package com.daldario.cloud.messenger.transport.util

import android.content.Context

abstract class Vault(val keys: Keys) {
    /** The names under which the transport keeps its values. */
    class Keys(
        val vaultKey: String,
        val tokenKey: String,
        val authRefreshTokenKey: String,
        val pushConfigKey: String,
        val wasAuthenticated: String
    )

    abstract fun store(key: String, value: String)
    abstract fun fetch(key: String): String?
    abstract fun remove(key: String)
}

/** Keeps the values in the app's shared preferences; [context] must be set before use. */
object DefaultVault : Vault(
    Keys("com.daldario.cloud.messenger.vault", "token", "auth_refresh_token", "push_config", "was_authenticated")
) {
    @JvmStatic
    var context: Context? = null

    private val preferences
        get() = context?.getSharedPreferences(keys.vaultKey, Context.MODE_PRIVATE)

    override fun store(key: String, value: String) {
        preferences?.edit()?.putString(key, value)?.apply()
    }

    override fun fetch(key: String): String? = preferences?.getString(key, null)

    override fun remove(key: String) {
        preferences?.edit()?.remove(key)?.apply()
    }
}
