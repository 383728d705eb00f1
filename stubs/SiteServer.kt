// Stand-in for the site's /save_token.php, which can't be had here: a small HTTP server on
// 127.0.0.1 that takes the POSTed push token, requires the session cookie and a JSON "token",
// records the token against that cookie and answers with what it recorded. While it is in use,
// https requests for the site's host (gardato.in and its subdomains) go to it, and https requests
// for any other host are refused, so nothing leaves the machine.
package `in`.gardato.forgeone.stubs

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class SiteServer : AutoCloseable {

    /** Each accepted registration: the Cookie header and the token posted with it. */
    val registrations = CopyOnWriteArrayList<Pair<String, String>>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/save_token.php") { exchange ->
            val cookie = exchange.requestHeaders.getFirst("Cookie")
            val token = try {
                JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).optString("token")
            } catch (e: Exception) {
                ""
            }
            val (status, answer) = when {
                exchange.requestMethod != "POST" -> 405 to JSONObject().put("error", "POST only")
                cookie.isNullOrBlank() -> 401 to JSONObject().put("error", "no session cookie")
                token.isBlank() -> 400 to JSONObject().put("error", "no token")
                else -> {
                    registrations += cookie to token
                    200 to JSONObject().put("saved", true).put("token", token)
                }
            }
            val body = answer.toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        routeSiteHere(server.address.port)
    }

    override fun close() {
        server.stop(0)
    }

    companion object {
        private const val PORT_PROPERTY = "forgeone.site.port"

        /** https for the site's host goes to this machine's port; the JVM takes one factory only. */
        private fun routeSiteHere(port: Int) {
            synchronized(URL::class.java) {
                if (System.getProperty(PORT_PROPERTY) == null) {
                    URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") SiteHandler() else null }
                }
                System.setProperty(PORT_PROPERTY, port.toString())
            }
        }
    }

    private class SiteHandler : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection {
            val host = url.host.lowercase()
            if (host != "gardato.in" && !host.endsWith(".gardato.in")) {
                throw IOException("only the site's host is served on this machine: $url")
            }
            return URL("http", "127.0.0.1", System.getProperty(PORT_PROPERTY).toInt(), url.file).openConnection()
        }
    }
}
