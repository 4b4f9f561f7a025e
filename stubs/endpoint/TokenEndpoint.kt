// Stand-in for the token endpoint (the script URL), which can't be reached here. Point the app at
// it with the system property script.url. It takes the POST of JSON {token, uuid} and the GET
// ?deviceUUID&token&timestamp, keeps the latest token of each device and answers 200; a request
// with no token gets 400.
package endpoint

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class TokenEndpoint : AutoCloseable {
    /** What a device last sent: its token and, for the GET, the timestamp. */
    data class Entry(val token: String, val timestamp: String?)

    /** Latest entry per device ID; "" for a POST that carried no uuid. */
    val devices = ConcurrentHashMap<String, Entry>()
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    val url: String get() = "http://localhost:${server.address.port}/exec"

    init {
        server.createContext("/exec") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val fields = if (exchange.requestMethod == "POST") {
            val json = JSONObject(exchange.requestBody.bufferedReader().readText())
            mapOf("token" to json.optString("token", ""), "deviceUUID" to json.optString("uuid", ""))
        } else {
            (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate {
                val (key, value) = it.split("=", limit = 2)
                key to URLDecoder.decode(value, "UTF-8")
            }
        }
        val token = fields["token"].orEmpty()
        val status = if (token.isEmpty()) 400 else 200
        if (status == 200) devices[fields["deviceUUID"].orEmpty()] = Entry(token, fields["timestamp"])
        val body = (if (status == 200) "ok" else "missing token").toByteArray()
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    override fun close() = server.stop(0)
}
