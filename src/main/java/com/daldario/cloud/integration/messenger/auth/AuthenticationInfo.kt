package com.daldario.cloud.integration.messenger.auth

/**
 * Data class holding auth information passed from a secure server.
 *
 * @param authCode This code is returned to your authorization server when a particular web
 *   service returns an authorization grant.
 * @param redirectUri The redirect URI is an important part of the authorization process. When a
 *   user is logged in on the authorization server, this URI is used to redirect to the client
 *   server along with the authorization code.
 * @param codeVerifier A cryptographically random string.
 */
@Deprecated("Will be removed in a future release")
data class AuthenticationInfo(val authCode: String, val redirectUri: String, val codeVerifier: String?)
