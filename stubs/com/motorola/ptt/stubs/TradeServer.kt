/*
 * Stand-in for the trade (survey) server: it serves the forms it was given (GET forms) and stores the surveys
 * it receives (POST forms/{id}/surveys), refusing answers to another version of the form or a survey sent twice;
 * GET forms/{id}/surveys lists what it holds.
 */
package com.motorola.ptt.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.CopyOnWriteArrayList

class TradeServer : StubServer() {

    private val forms = CopyOnWriteArrayList<JsonObject>()
    private val surveys = CopyOnWriteArrayList<JsonObject>()

    fun addForm(json: String) = apply { forms.add(JsonParser.parseString(json).asJsonObject) }

    /** The surveys received for a form, as JSON objects. */
    fun surveys(formId: Long): List<JsonObject> = surveys.filter { it.get("formId").asLong == formId }

    init {
        handle("/forms") { exchange ->
            val path = exchange.requestURI.path.trim('/').split('/')
            val form = path.getOrNull(1)?.let { id -> forms.firstOrNull { it.get("id").asString == id } }
            when {
                path.size == 1 && exchange.requestMethod == "GET" ->
                    reply(exchange, 200, JsonArray().apply { forms.forEach { add(it) } }.toString())
                path.size != 3 || path[2] != "surveys" -> reply(exchange, 404, "")
                form == null -> reply(exchange, 404, error("formNotFound"))
                exchange.requestMethod == "GET" ->
                    reply(exchange, 200, JsonArray().apply { surveys(form.get("id").asLong).forEach { add(it) } }.toString())
                else -> {
                    val survey = JsonParser.parseString(String(body(exchange))).asJsonObject
                    survey.addProperty("formId", form.get("id").asLong)
                    when {
                        survey.get("formVersion")?.asInt != form.get("version")?.asInt ->
                            reply(exchange, 409, error("formVersionMismatch"))
                        surveys.any { it.get("surveyId") == survey.get("surveyId") } ->
                            reply(exchange, 409, error("formAlreadyAnswered"))
                        else -> {
                            surveys.add(survey)
                            reply(exchange, 201, "")
                        }
                    }
                }
            }
        }
    }

    private fun error(code: String) = JsonObject().apply { addProperty("error", code) }.toString()
}
