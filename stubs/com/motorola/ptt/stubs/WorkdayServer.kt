/*
 * Stand-in for the workday server (UrlUtils.getWorkdayBaseUrl, preference "preference_workday_server_address"):
 * the user's schedules and tasks, workday reports, and the monitored employees' tasks per day.
 * It holds what it is given (addSchedule, addEmployeeTask) and what the app creates or reports.
 */
package com.motorola.ptt.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import java.util.UUID

class WorkdayServer : StubServer() {

    private val gson = Gson()
    private val schedules = mutableListOf<JsonObject>()
    private val employees = mutableMapOf<String, MutableList<JsonObject>>()
    /** Employees of another company: asking for their tasks is refused. */
    val otherCompany: MutableSet<String> = mutableSetOf()
    val reports = mutableListOf<JsonObject>()

    init {
        handle("/workday/schedules") { reply(it, 200, synchronized(this) { inRange(schedules, it) }.toString()) }
        handle("/workday/tasks") { exchange ->
            val task = gson.fromJson(String(body(exchange)), JsonObject::class.java)
            task.addProperty("id", UUID.randomUUID().toString())
            synchronized(this) {
                val assignee = task.get("assignee")?.takeUnless { it.isJsonNull }?.asString
                if (assignee != null) employees.getOrPut(assignee) { mutableListOf() }.add(task)
                else schedule(task.get("date").asLong).getAsJsonArray("tasks").add(task)
            }
            reply(exchange, 200, task.toString())
        }
        handle("/workday/reports") { exchange ->
            synchronized(this) { reports.add(gson.fromJson(String(body(exchange)), JsonObject::class.java)) }
            reply(exchange, 200, "")
        }
        handle("/monitoring/tasks") { exchange ->
            val ufmi = query(exchange)["ufmi"]
            synchronized(this) {
                val tasks = employees[ufmi]
                when {
                    ufmi in otherCompany -> reply(exchange, 403, """{"code":-4}""")
                    tasks == null -> reply(exchange, 404, """{"code":-3}""")
                    else -> reply(exchange, 200, inRange(tasks, exchange).toString())
                }
            }
        }
    }

    /** A schedule (a Schedule or its JSON) the user's strip shows on its date. */
    fun addSchedule(schedule: Any) = synchronized(this) { schedules.add(json(schedule)) }

    /** A task (a Task or its JSON) of the employee ufmi, on its date. */
    fun addEmployeeTask(ufmi: String, task: Any) = synchronized(this) {
        employees.getOrPut(ufmi) { mutableListOf() }.add(json(task).apply { addProperty("assignee", ufmi) })
    }

    fun employeeTasks(ufmi: String): List<JsonObject> = synchronized(this) { employees[ufmi].orEmpty().toList() }

    private fun json(value: Any): JsonObject = gson.toJsonTree(value).asJsonObject

    private fun schedule(date: Long): JsonObject {
        val schedule = schedules.firstOrNull { it.get("date").asLong == date }
            ?: JsonObject().apply { addProperty("date", date); schedules.add(this) }
        if (schedule.get("tasks")?.isJsonArray != true) schedule.add("tasks", JsonArray())
        return schedule
    }

    private fun inRange(items: List<JsonObject>, exchange: HttpExchange): JsonArray {
        val query = query(exchange)
        val start = query["start"]?.toLong() ?: Long.MIN_VALUE
        val end = query["end"]?.toLong() ?: Long.MAX_VALUE
        return JsonArray().apply {
            items.filter { item -> item.get("date")?.takeUnless(JsonElement::isJsonNull)?.asLong?.let { it in start until end } == true }
                .forEach { add(it) }
        }
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to java.net.URLDecoder.decode(it.substringAfter("="), "UTF-8") }
}
