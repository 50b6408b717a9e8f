/*
 * Holds session details; printing shows only the owner and hides the token.
 */
package dev.campus.hub.data

data class LoginState(val baseUrl: String, val owner: String, val username: String, val token: String) {
    override fun toString() = "LoginState(owner=$owner, token=REDACTED)"
}
