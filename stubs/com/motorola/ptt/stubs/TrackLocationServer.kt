/*
 * Stand-in for the track-location server (the company portal's tracking endpoints): it answers the
 * company name it was given, and keeps the answers to tracking requests and the location reports it
 * receives, as JSON objects, in arrival order.
 */
package com.motorola.ptt.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.CopyOnWriteArrayList

class TrackLocationServer(private val companyName: String) : StubServer() {

    val answers: MutableList<JsonObject> = CopyOnWriteArrayList()
    val locations: MutableList<JsonObject> = CopyOnWriteArrayList()

    init {
        handle("/trackLocation/companyName") {
            reply(it, 200, JsonObject().apply { addProperty("companyName", companyName) }.toString())
        }
        handle("/trackLocation/permission") { exchange ->
            answers.add(JsonParser.parseString(String(body(exchange))).asJsonObject)
            reply(exchange, 200, "{}")
        }
        handle("/trackLocation/location") { exchange ->
            locations.add(JsonParser.parseString(String(body(exchange))).asJsonObject)
            reply(exchange, 200, "{}")
        }
    }
}
