/*
 * Stand-in for the public profile server and the contact-discovery server. It keeps the profiles
 * it receives: POST /profiles stores one (by ufmi), GET /profiles/<ufmi> answers it, POST
 * /profiles/search answers the known ones among a JSON array of ufmis, and POST /discovery answers
 * which of a JSON array of phone numbers belong to a known profile.
 */
package com.motorola.ptt.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap

class ProfileServer : StubServer() {

    private val gson = Gson()

    /** The stored profiles (ufmi, name, image as Base64), by ufmi. */
    val profiles = ConcurrentHashMap<String, JsonObject>()

    /** Every profile received, in order. */
    val received: MutableList<JsonObject> = java.util.Collections.synchronizedList(mutableListOf())

    init {
        handle("/profiles") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/profiles").trim('/')
            when {
                exchange.requestMethod == "POST" && path.isEmpty() -> {
                    val profile = gson.fromJson(String(body(exchange)), JsonObject::class.java)
                    received.add(profile)
                    profiles[profile.get("ufmi").asString] = profile
                    reply(exchange, 200, gson.toJson(profile))
                }
                path == "search" -> {
                    val ufmis = gson.fromJson(String(body(exchange)), Array<String>::class.java)
                    reply(exchange, 200, gson.toJson(ufmis.mapNotNull { profiles[it] }))
                }
                else -> profiles[path]?.let { reply(exchange, 200, gson.toJson(it)) } ?: reply(exchange, 404, "")
            }
        }
        handle("/discovery") { exchange ->
            val numbers = gson.fromJson(String(body(exchange)), Array<String>::class.java)
            val digits = { s: String -> s.filter { it.isDigit() } }
            reply(exchange, 200, gson.toJson(profiles.keys.filter { ufmi -> numbers.any { digits(it) == digits(ufmi) } }))
        }
    }
}
