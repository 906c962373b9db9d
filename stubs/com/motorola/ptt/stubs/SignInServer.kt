/*
 * Stand-in for the subscription (sign-in) service: it knows the accounts it was given and refuses
 * others. POST /login takes "user;base64(password)" and answers the SubscriptionLoginResult JSON
 * (Status "OK" with the account data, or Status "ERROR" with errorCode CREDENTIAL_INVALID);
 * GET /features?user=... answers the account's features as a JSON object of booleans.
 */
package com.motorola.ptt.stubs

import com.google.gson.Gson
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

class SignInServer : StubServer() {

    class Account(val password: String, val ufmi: String, val features: Map<String, Boolean> = emptyMap())

    private val accounts = ConcurrentHashMap<String, Account>()
    private val gson = Gson()

    /** Every user name the app sent to /login, in order. */
    val logins: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    fun addAccount(user: String, account: Account) = apply { accounts[user] = account }

    init {
        handle("/login") { exchange ->
            val (user, encoded) = String(body(exchange)).split(";", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            logins.add(user)
            val password = String(Base64.getMimeDecoder().decode(encoded.trim()))
            val account = accounts[user]
            val answer = if (account == null || account.password != password) {
                mapOf("Status" to "ERROR", "errorCode" to "CREDENTIAL_INVALID")
            } else {
                mapOf("Status" to "OK", "Username" to user, "Password" to password, "BUID" to account.ufmi,
                    "Server" to url, "UFMI" to account.ufmi, "omicronProvisioned" to true)
            }
            reply(exchange, 200, gson.toJson(answer))
        }
        handle("/features") { exchange ->
            val user = URLDecoder.decode(exchange.requestURI.rawQuery?.substringAfter("user=") ?: "", "UTF-8")
            val account = accounts[user]
            if (account == null) reply(exchange, 404, "") else reply(exchange, 200, gson.toJson(account.features))
        }
    }
}
