// Stand-in for the chat vendor's messenger transport (not served by any registry): error codes of the chat service.
package com.daldario.cloud.messenger.transport.core

sealed class ErrorCode(val code: Int) {
    object NetworkDisabled : ErrorCode(-1009)
    object DeploymentIdMismatch : ErrorCode(4000)
    object SessionNotFound : ErrorCode(4007)
    object WebsocketError : ErrorCode(1001)
    class Unexpected(code: Int) : ErrorCode(code)

    override fun toString(): String = "${javaClass.simpleName}($code)"

    companion object {
        fun of(code: Int): ErrorCode = when (code) {
            DeploymentIdMismatch.code -> DeploymentIdMismatch
            SessionNotFound.code -> SessionNotFound
            else -> Unexpected(code)
        }
    }
}
