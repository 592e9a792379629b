// Stand-in for the budget service that the notification inbox polls, which these machines cannot
// reach: an HTTPS server on 127.0.0.1:443 answering the app's push_apk_fetch request. Tests point
// app.budget-service.example at it with stubs/hosts and trust its certificate in
// stubs/budget-service.p12 (see pom.xml). The web app's side is the plain calls register and queue.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class BudgetService : AutoCloseable {
  private val items = mutableMapOf<String, MutableList<JSONObject>>()
  private var lastId = 0L

  /** While true, every request is answered 503, as by a service down for maintenance. */
  @Volatile var unavailable = false

  private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
    val password = "stand-in".toCharArray()
    val store = KeyStore.getInstance("PKCS12").apply { File("stubs/budget-service.p12").inputStream().use { load(it, password) } }
    val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
    httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
    createContext("/") { exchange -> exchange.use(::answer) }
    start()
  }

  /** The web app registers a device key when the page prepares the inbox. */
  @Synchronized fun register(deviceKey: String) {
    items.getOrPut(deviceKey) { mutableListOf() }
  }

  /** Queues a message for a registered device key; ids rise across all keys. */
  @Synchronized fun queue(deviceKey: String, title: String, body: String, page: String) {
    items.getValue(deviceKey).add(JSONObject().put("id", (++lastId).toString()).put("title", title).put("body", body).put("page", page))
  }

  @Synchronized private fun answer(exchange: HttpExchange) {
    val form = exchange.requestBody.readBytes().decodeToString().split('&')
      .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
    val queued = items[form["device_key"]]
    val after = form["after"]?.toLongOrNull()
    when {
      unavailable -> exchange.sendResponseHeaders(503, -1)
      exchange.requestMethod != "POST" || form["action"] != "push_apk_fetch" || after == null -> exchange.sendResponseHeaders(400, -1)
      queued == null -> exchange.sendResponseHeaders(401, -1)
      else -> {
        val body = JSONObject().put("items", JSONArray(queued.filter { it.getString("id").toLong() > after })).toString().toByteArray()
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
      }
    }
  }

  override fun close() = server.stop(0)
}
