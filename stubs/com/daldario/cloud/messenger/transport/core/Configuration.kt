// Stand-in for the chat vendor's messenger transport (not served by any registry): where and how a deployment is reached.
package com.daldario.cloud.messenger.transport.core

/**
 * The deployment to reach and the addresses of its chat service: the deployment configuration over HTTPS and the
 * session over a websocket. With the system property `viva.chat` set (e.g. `http://127.0.0.1:18090`), both go to that
 * service on this machine: `https://<host>/<path>` becomes `<viva.chat>/<host>/<path>`, and the websocket goes to the
 * next port.
 */
class Configuration(
    val deploymentId: String,
    val domain: String,
    val application: ApplicationType,
    val version: String,
    val logging: Boolean,
    val reconnectionTimeoutInSeconds: Long
) {
    val deploymentConfigUrl: String
        get() = mapped("https", "api-cdn.$domain", "webdeployments/v1/deployments/$deploymentId/config.json")

    val webSocketUrl: String
        get() = mapped("wss", "webmessaging.$domain", "v1?deploymentId=$deploymentId&application=$application")

    private fun mapped(scheme: String, host: String, path: String): String {
        val local = System.getProperty("viva.chat")?.trimEnd('/') ?: return "$scheme://$host/$path"
        if (scheme != "wss") return "$local/$host/$path"
        val port = local.substringAfterLast(':').toInt() + 1
        return "ws://" + local.substringAfter("://").substringBeforeLast(':') + ":$port/$host/$path"
    }
}

object InternalConfigurationFactory {
    fun create(
        deploymentId: String,
        domain: String,
        application: ApplicationType,
        version: String,
        logging: Boolean,
        reconnectionTimeoutInSeconds: Long
    ): Configuration = Configuration(deploymentId, domain, application, version, logging, reconnectionTimeoutInSeconds)
}
