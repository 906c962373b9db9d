/*
 * Stand-in base for the servers the app talks to (sign-in, profile, content, track location, ...): a small HTTP
 * server on the JDK's com.sun.net.httpserver, bound to 127.0.0.1 on a free port. Each stand-in registers its
 * paths with handle() and keeps what it receives; the start and the tests point the app's settings at url.
 */
package com.motorola.ptt.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

open class StubServer {

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The base URL, ending with a slash. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    /** Serves every request whose path starts with [path]; the handler answers through [reply]. */
    fun handle(path: String, handler: (HttpExchange) -> Unit) {
        server.createContext(path) { exchange ->
            try {
                handler(exchange)
            } catch (e: Exception) {
                reply(exchange, 500, e.toString())
            } finally {
                exchange.close()
            }
        }
    }

    fun start(): StubServer = apply { server.start() }

    fun stop() = server.stop(0)

    companion object {
        fun body(exchange: HttpExchange): ByteArray = exchange.requestBody.readBytes()

        fun reply(exchange: HttpExchange, code: Int, body: String, type: String = "application/json") =
            reply(exchange, code, body.toByteArray(), type)

        fun reply(exchange: HttpExchange, code: Int, body: ByteArray, type: String = "application/json") {
            exchange.responseHeaders.set("Content-Type", type)
            exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) exchange.responseBody.write(body)
        }
    }
}
