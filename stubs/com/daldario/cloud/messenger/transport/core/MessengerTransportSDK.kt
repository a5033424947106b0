// Stand-in for the chat vendor's messenger transport (not served by any registry): fetches a deployment's configuration and makes its messaging client.
package com.daldario.cloud.messenger.transport.core

import com.daldario.cloud.messenger.transport.shyrka.receive.DeploymentConfig
import com.daldario.cloud.messenger.transport.util.DefaultVault
import com.daldario.cloud.messenger.transport.util.Vault
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class MessengerTransportSDK @JvmOverloads constructor(
    val configuration: Configuration,
    val vault: Vault = DefaultVault
) {
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()

    /**
     * Fetches the deployment configuration over HTTP; throws when the service cannot be reached or refuses.
     */
    suspend fun fetchDeploymentConfig(): DeploymentConfig = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(configuration.deploymentConfigUrl).get().build()
        http.newCall(request).execute().use { response ->
            val body = response.body()?.string()
            if (!response.isSuccessful || body == null) {
                throw IOException("Deployment configuration: HTTP ${response.code()}")
            }
            DeploymentConfig.fromJson(JSONObject(body))
        }
    }

    fun createMessagingClient(): MessagingClient = MessagingClient(configuration, vault, http)
}
