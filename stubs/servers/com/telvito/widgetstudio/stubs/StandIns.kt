/*
 * Stand-in for the internet that the app reaches: one HTTP server on this machine (127.0.0.1, a
 * free port) and an https URL handler that sends every https request there, the host becoming the
 * first path segment. Each outside server has its own stand-in file beside this one; a host
 * without one answers 404. The code's URLs stay as written.
 */
package com.telvito.widgetstudio.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object StandIns {

    /** The port of the server that answers; read on every request, so one handler serves all. */
    private const val PORT_PROPERTY = "widgetstudio.standins.port"

    class Reply(val status: Int, val type: String, val body: ByteArray)

    private val hosts: Map<String, (path: String, query: Map<String, String>) -> Reply?> = mapOf(
        "api.aladhan.com" to PrayerTimesStandIn::answer,
        "api.open-meteo.com" to WeatherStandIn::answer,
        "site.api.espn.com" to FootballStandIn::answerEspn,
        "www.yallakora.com" to FootballStandIn::answerYallaKora,
        "a.espncdn.com" to FootballStandIn::answerLogo,
        "img.yallakora.com" to FootballStandIn::answerLogo,
        "updates.example" to UpdateStandIn::answer,
    )

    private var server: HttpServer? = null

    fun json(text: String) = Reply(200, "application/json; charset=utf-8", text.toByteArray())

    @Synchronized
    fun start() {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { serve(it) }
            start()
        }
        System.setProperty(PORT_PROPERTY, server!!.address.port.toString())
        try {
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") Redirect() else null }
        } catch (_: Error) {
            // Already installed by an earlier copy of this class; it reads the port property.
        }
    }

    /** Takes this machine's servers away, as when the phone is offline. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        System.clearProperty(PORT_PROPERTY)
    }

    private fun serve(ex: HttpExchange) {
        val host = ex.requestURI.path.removePrefix("/").substringBefore('/')
        val path = "/" + ex.requestURI.path.removePrefix("/").substringAfter('/', "")
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            java.net.URLDecoder.decode(it.substringBefore('='), "UTF-8") to
                java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val reply = try {
            hosts[host]?.invoke(path, query)
        } catch (e: Exception) {
            Reply(500, "text/plain", e.toString().toByteArray())
        } ?: Reply(404, "text/plain", "not found".toByteArray())
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    private class Redirect : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection {
            val port = System.getProperty(PORT_PROPERTY)?.toInt() ?: throw java.io.IOException("offline")
            return URL("http", "127.0.0.1", port, "/" + u.host + u.file).openConnection()
        }
    }
}
