// Shared plumbing of the service stand-ins (stubs/services): a small JSON-over-HTTP server on
// 127.0.0.1 that hands each request to its stand-in and writes back the answer, and the start that
// points the app at the account service, the data server and Google's token endpoint.
package ai.belnenix.stubs.services

import ai.belnenix.core.store.AccountManager
import ai.belnenix.stubs.nativelib.MobileCrypto
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** One request as a stand-in sees it. */
class Call(val method: String, val path: String, private val rawQuery: String?, private val headers: Headers, val body: ByteArray) {
    val pathAndQuery get() = path + (rawQuery?.let { "?$it" } ?: "")
    val query get() = form(rawQuery)
    val json: JsonObject get() = runCatching { MobileCrypto.json.parseToJsonElement(body.decodeToString()).jsonObject }.getOrElse { JsonObject(emptyMap()) }
    fun header(name: String): String? = headers.getFirst(name)
}

class Reply(val code: Int, val body: String, val location: String? = null)

fun ok(build: JsonObjectBuilder.() -> Unit) = Reply(200, buildJsonObject(build).toString())
fun fail(code: Int, message: String) = Reply(code, buildJsonObject { put("message", message) }.toString())

/** Decodes `a=1&b=2`, a query or a form body. */
fun form(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }.associate {
    URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
}

fun newSecret(): String = MobileCrypto.hex(MobileCrypto.random(16))

/** A stand-in on its own port of 127.0.0.1, which the system picks; it answers one call at a time. */
abstract class StandInServer {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val origin: String get() = "http://127.0.0.1:${server.address.port}"
    open val url: String get() = origin

    protected abstract fun answer(call: Call): Reply

    fun start() {
        server.createContext("/") { exchange ->
            val call = Call(exchange.requestMethod, exchange.requestURI.path, exchange.requestURI.rawQuery, exchange.requestHeaders, exchange.requestBody.readBytes())
            val reply = runCatching { synchronized(this) { answer(call) } }.getOrElse { fail(500, it.toString()) }
            reply.location?.let { exchange.responseHeaders.add("Location", it) }
            exchange.responseHeaders.add("Content-Type", "application/json")
            val bytes = reply.body.encodeToByteArray()
            exchange.sendResponseHeaders(reply.code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}

/**
 * Starts the four stand-ins and sets the system properties AccountManager reads, so an app store
 * built afterwards reaches them; the model endpoint is the base URL the owner enters with its key.
 */
class ServiceStandIns private constructor() {
    val google = GoogleOAuth().apply { start() }
    val account = AccountService(google).apply { start() }
    val pds = PersonalDataServer(account).apply { start() }
    val model = ModelEndpoint().apply { start() }

    fun stop() {
        listOf(google, account, pds, model).forEach { it.stop() }
        listOf(AccountManager.ACCOUNT_URL_PROPERTY, AccountManager.PDS_URL_PROPERTY, AccountManager.GOOGLE_TOKEN_URL_PROPERTY).forEach(System::clearProperty)
    }

    companion object {
        fun start() = ServiceStandIns().also {
            System.setProperty(AccountManager.ACCOUNT_URL_PROPERTY, it.account.url)
            System.setProperty(AccountManager.PDS_URL_PROPERTY, it.pds.url)
            System.setProperty(AccountManager.GOOGLE_TOKEN_URL_PROPERTY, it.google.url)
        }
    }
}
