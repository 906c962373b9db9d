/*
 * Stand-in for the company portal's contacts service: holds each company's contacts (name and PTT address)
 * and the addresses its members may reach. GET company/<id>/contacts answers the contacts as JSON;
 * GET company/<id>/whitelist/<address> answers {"whitelisted": true|false}; an unknown company answers 404.
 */
package com.motorola.ptt.stubs

import com.google.gson.Gson
import java.util.concurrent.ConcurrentHashMap

class CompanyContactsServer : StubServer() {

    data class CompanyContact(val name: String, val address: String)

    private class Company(val contacts: MutableList<CompanyContact> = mutableListOf(), val allowed: MutableSet<String> = mutableSetOf())

    private val companies = ConcurrentHashMap<String, Company>()

    fun addContact(companyId: String, name: String, address: String) =
        companies.getOrPut(companyId) { Company() }.contacts.add(CompanyContact(name, address))

    fun allow(companyId: String, address: String) = companies.getOrPut(companyId) { Company() }.allowed.add(address)

    init {
        handle("/company/") { exchange ->
            val parts = exchange.requestURI.path.removePrefix("/company/").split("/")
            val company = companies[parts[0]]
            when {
                company == null -> reply(exchange, 404, "")
                parts.getOrNull(1) == "contacts" -> reply(exchange, 200, Gson().toJson(company.contacts))
                parts.getOrNull(1) == "whitelist" && parts.size == 3 ->
                    reply(exchange, 200, Gson().toJson(mapOf("whitelisted" to (parts[2] in company.allowed))))
                else -> reply(exchange, 404, "")
            }
        }
    }
}
