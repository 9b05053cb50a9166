// Stand-in for the desktop daemon and the relay (another program, outside this repository), as one
// plain WebSocket server on 127.0.0.1: the relay's challenge, hello check, welcome, presence, acks,
// store-and-forward and push registration at /ws; the daemon's LAN entry at /entry; pairing (the
// knock, the pending fingerprint, approval or denial); sealed envelopes both ways; and the ask and
// write verbs, served from DaemonState. Its crypto is the stubs/native Kotlin code.
package ai.belnenix.stubs.daemon

import ai.belnenix.stubs.nativelib.BelnenixMobile
import ai.belnenix.stubs.nativelib.MobileCrypto
import ai.belnenix.stubs.nativelib.str
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class DaemonStandIn(
    val name: String = "Desk",
    private val port: Int = 0,
    /** Where it tells what happens (a pair request, a say); silent unless given. */
    private val log: (String) -> Unit = {},
) {
    val keys = MobileCrypto.Keys(MobileCrypto.random(32), MobileCrypto.random(32))
    val daemonId: String get() = keys.deviceId

    /** The home's member chain: genesis by this daemon, then each admitted phone. */
    private var chain = data(BelnenixMobile.nativeSignGenesis(MobileCrypto.b64(keys.edSeed), MobileCrypto.b64(keys.xSeed), name, "desk")).jsonObject
    val homeId: String = chain.str("home_id")

    val state = DaemonState(daemonId, name, homeId, ::push)

    private val server = MockWebServer()
    private val seq = AtomicLong(1)
    private val links = mutableListOf<Link>()
    /** The live link of each device, by device id. */
    private val linkOf = mutableMapOf<String, Link>()
    /** Sealed frames sent over the relay and not yet acknowledged, by device and seq. */
    private val outbox = mutableMapOf<String, LinkedHashMap<Long, String>>()
    /** Envelopes the relay holds while the daemon is offline. */
    private val held = mutableListOf<Pair<Link, JsonObject>>()
    /** Pair codes and their expiry in epoch seconds. */
    private val codes = mutableMapOf<String, Long>()
    private val pending = linkedMapOf<String, Knock>()
    var daemonOnline = true
        private set
    /** Hellos welcomed so far, relay and LAN entry together. */
    var welcomed = 0
        private set
    /** Sockets open to the stand-in now. */
    val openLinks: Int @Synchronized get() = links.size

    private class Knock(val link: Link, val device: String, val ed: ByteArray, val x: ByteArray, val name: String, val code: String, val key: ByteArray)

    private inner class Link(val lan: Boolean) : WebSocketListener() {
        lateinit var ws: WebSocket
        val nonce = MobileCrypto.b64(MobileCrypto.random(16))
        var device: String? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            ws = webSocket
            synchronized(this@DaemonStandIn) { links.add(this) }
            webSocket.send(obj("t" to "challenge", "nonce" to nonce).toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = runCatching { MobileCrypto.json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
            synchronized(this@DaemonStandIn) { receive(this, frame) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, reason)
            drop(this)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(this)
    }

    @Synchronized private fun drop(link: Link) {
        links.remove(link)
        link.device?.let { if (linkOf[it] === link) linkOf.remove(it) }
    }

    // ---- Running ----

    fun start(): DaemonStandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().withWebSocketUpgrade(Link(lan = request.path.orEmpty().startsWith("/entry")))
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    /** Drops every link and stops listening: to a phone, the computer is gone. */
    fun stop() {
        synchronized(this) { links.toList() }.forEach { it.ws.close(1001, "stopped") }
        server.shutdown()
    }

    /** The relay address a pair link carries: ws://127.0.0.1:port. */
    val relayUrl: String get() = "ws://127.0.0.1:${server.port}"

    /** The daemon's LAN entry, host:port, for a peer's lanEndpoints. */
    val lanEndpoint: String get() = "127.0.0.1:${server.port}"

    /** A fresh pairing link with a one-use code, valid for [validSeconds]. */
    @Synchronized fun pairLink(validSeconds: Long = 600): String {
        val code = MobileCrypto.hex(MobileCrypto.random(4))
        val expiresAt = System.currentTimeMillis() / 1000 + validSeconds
        codes[code] = expiresAt
        return BelnenixMobile.pairUrl(relayUrl, daemonId, MobileCrypto.b64(keys.edPub), MobileCrypto.b64(keys.xPub), code, expiresAt, name, homeId, name)
    }

    // ---- Pairing ----

    /** Fingerprints of the phones waiting for the owner's decision, as this computer shows them. */
    val pendingFingerprints: List<String> @Synchronized get() = pending.keys.toList()

    /** Paired phones by device id (the home's members other than this daemon). */
    val phones: Map<String, JsonObject> @Synchronized get() =
        chain["members"]!!.jsonArray.map { it.jsonObject }.filter { it.str("device") != daemonId }.associateBy { it.str("device") }

    /** Admits the waiting phone with this fingerprint (by default the first): it joins the home. */
    @Synchronized fun approve(fingerprint: String = pending.keys.first()) {
        val knock = pending.remove(fingerprint) ?: throw IllegalArgumentException("no phone waits with $fingerprint")
        codes.remove(knock.code)
        chain = data(BelnenixMobile.nativeSignMemberOp(MobileCrypto.b64(keys.edSeed), MobileCrypto.b64(keys.xSeed), chain["records"].toString(), "add",
            knock.device, MobileCrypto.hex(knock.ed), MobileCrypto.hex(knock.x), knock.name, "phone")).jsonObject
        sendDirect(knock.link, knock.key, knock.device, obj("t" to "pair_ok", "home_id" to homeId, "name" to name, "home_name" to name))
        log("Admitted ${knock.name} ($fingerprint)")
    }

    /** Turns the waiting phone with this fingerprint away. */
    @Synchronized fun deny(fingerprint: String = pending.keys.first()) {
        val knock = pending.remove(fingerprint) ?: throw IllegalArgumentException("no phone waits with $fingerprint")
        codes.remove(knock.code)
        sendDirect(knock.link, knock.key, knock.device, obj("t" to "pair_denied", "code" to "denied"))
        log("Denied ${knock.name} ($fingerprint)")
    }

    private fun knock(link: Link, envelope: JsonObject) {
        val device = envelope.str("from")
        val pk = MobileCrypto.unb64(envelope.str("pk"))
        val key = MobileCrypto.sessionKey(keys.xSeed, daemonId, device, pk)
        val knock = runCatching { MobileCrypto.openEnvelope(key, envelope).second }.getOrNull() ?: return
        val ed = MobileCrypto.unb64(knock.str("ed"))
        if (knock.str("t") != "pair_knock" || MobileCrypto.deviceIdOf(ed) != device || !MobileCrypto.verifySigned(knock, ed)) return
        val code = knock.str("code")
        if ((codes[code] ?: 0) < System.currentTimeMillis() / 1000) {
            sendDirect(link, key, device, obj("t" to "pair_denied", "code" to "bad_code"))
            return
        }
        val fingerprint = MobileCrypto.fingerprintOf(ed, pk)
        pending[fingerprint] = Knock(link, device, ed, pk, knock.str("name"), code, key)
        sendDirect(link, key, device, obj("t" to "pair_pending", "fingerprint" to fingerprint, "approver" to name))
        log("${knock.str("name")} asks to pair, fingerprint $fingerprint: approve or deny")
    }

    // ---- The relay ----

    private fun receive(link: Link, frame: JsonObject) {
        val device = link.device
        when {
            frame.str("t") == "hello" -> hello(link, frame)
            device == null -> Unit
            frame.str("t") == "ack" -> outbox[device]?.remove(frame["seq"]?.jsonPrimitive?.longOrNull)
            frame.str("t") == "push" -> state.phone(device)["push"] = frame
            frame.containsKey("ct") && frame.str("from") == device && frame.str("to") == daemonId ->
                if (daemonOnline) envelope(link, frame) else held.add(link to frame)
        }
    }

    /** Checks the signed hello against this link's nonce, then welcomes: a LAN welcome proves the daemon's key. */
    private fun hello(link: Link, hello: JsonObject) {
        val ed = runCatching { MobileCrypto.unb64(hello.str("ed")) }.getOrNull()
        val device = hello.str("device")
        if (ed == null || hello.str("nonce") != link.nonce || MobileCrypto.deviceIdOf(ed) != device || !MobileCrypto.verifySigned(hello, ed)) {
            link.ws.close(4003, "bad_hello")
            return
        }
        if (link.lan && device !in phones) {
            link.ws.close(4003, "not_paired")
            return
        }
        link.device = device
        linkOf[device] = link
        welcomed++
        if (link.lan) {
            val proof = keys.sign(BelnenixMobile.welcomeMessage(daemonId, hello.str("client_nonce"), device))
            link.ws.send(obj("t" to "welcome", "proof" to obj("sig" to proof)).toString())
        } else {
            val peers = (hello["peers"] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()
            link.ws.send(obj("t" to "welcome", "online" to peers.filter { it == daemonId && daemonOnline }).toString())
            // Store-and-forward: what the phone has not acknowledged goes again.
            outbox[device]?.values?.forEach(link.ws::send)
        }
    }

    /** Takes the daemon off the relay or back; the phones hear its presence, and held frames are served on return. */
    @Synchronized fun setDaemonOnline(online: Boolean) {
        daemonOnline = online
        linkOf.values.forEach { it.ws.send(obj("t" to "presence", "id" to daemonId, "online" to online).toString()) }
        if (online) held.toList().also { held.clear() }.forEach { (link, envelope) -> envelope(link, envelope) }
    }

    // ---- The daemon ----

    private fun keyFor(phone: JsonObject) = MobileCrypto.sessionKey(keys.xSeed, daemonId, phone.str("device"), MobileCrypto.unhex(phone.str("x_hex")))

    private fun envelope(link: Link, envelope: JsonObject) {
        if (envelope.containsKey("pk")) return knock(link, envelope)
        val device = envelope.str("from")
        val phone = phones[device] ?: return
        val frame = runCatching { MobileCrypto.openEnvelope(keyFor(phone), envelope).second }.getOrNull() ?: return
        val id = frame.str("id")
        val verb = frame.str("verb")
        val body = frame["body"] as? JsonObject ?: obj()
        val reply = try {
            when (frame.str("t")) {
                "ask" -> state.ask(verb, body)
                "write" -> {
                    val exp = envelope["exp"]?.jsonPrimitive?.longOrNull
                    if (!MobileCrypto.verifySigned(frame, MobileCrypto.unhex(phone.str("ed_hex"))) || frame.str("from") != device) throw Refused("bad_signature")
                    if (frame.str("to") != daemonId || frame.str("home_id") != homeId) throw Refused("wrong_home")
                    if (exp != null && exp < System.currentTimeMillis() / 1000) throw Refused("expired")
                    log("$verb $body")
                    state.write(verb, body, device)
                }
                else -> return
            }
        } catch (e: Refused) {
            send(device, obj("t" to "error", "re" to id, "code" to e.code))
            return
        }
        send(device, obj("t" to "reply", "re" to id, "verb" to verb, "body" to reply))
    }

    /** Seals a frame to a paired phone; over the relay it is kept until acknowledged. */
    private fun send(device: String, frame: JsonObject) {
        val phone = phones[device] ?: return
        val n = seq.getAndIncrement()
        val wire = MobileCrypto.sealEnvelope(keyFor(phone), n, daemonId, device, frame, true).toString()
        val link = linkOf[device]
        if (link?.lan != true) outbox.getOrPut(device) { linkedMapOf() }[n] = wire
        link?.ws?.send(wire)
    }

    private fun sendDirect(link: Link, key: ByteArray, device: String, frame: JsonObject) {
        link.ws.send(MobileCrypto.sealEnvelope(key, seq.getAndIncrement(), daemonId, device, frame, true).toString())
    }

    /** A push frame (a reply without a request id) to every paired phone. */
    @Synchronized fun push(verb: String, body: JsonObject) {
        phones.keys.forEach { send(it, obj("t" to "reply", "verb" to verb, "body" to body)) }
    }

    /** Tells the phones to fetch the snapshot again. */
    fun wake() = push("wake", obj())

    /** Runs [change] on the state under this stand-in's lock (the phones' frames arrive on other threads). */
    @Synchronized fun <T> change(change: DaemonState.() -> T): T = state.change()

    private fun data(answer: String) = MobileCrypto.json.parseToJsonElement(answer).jsonObject.let {
        it["data"] ?: throw IllegalStateException(it.str("error"))
    }
}

/** Starts the stand-in: `--port N` (default: any free port); prints the pairing link, then takes commands. */
fun main(args: Array<String>) {
    val port = args.indexOf("--port").takeIf { it >= 0 }?.let { args[it + 1].toInt() } ?: 0
    val daemon = DaemonStandIn(port = port, log = ::println).start()
    daemon.change { raiseCard(addSession("Tidy the build", "/home/owner/app", state = "running"), "Bash", "rm -rf build") }
    println("Daemon and relay stand-in at ${daemon.relayUrl}")
    println("Pairing link: ${daemon.pairLink()}")
    println("Commands: approve | deny | card SESSION COMMAND | lease AGENT APP... | rule ACTION SUBJECT | note SESSION TEXT | wake | offline | online | link | quit")
    for (line in generateSequence(::readLine)) {
        val words = line.trim().split(Regex("\\s+"))
        if (words[0] == "quit") break
        runCatching {
            when (words[0]) {
                "approve" -> daemon.approve()
                "deny" -> daemon.deny()
                "card" -> daemon.change { raiseCard(sessions.getValue(words[1]), "Bash", words.drop(2).joinToString(" ")) }
                "lease" -> daemon.change { grantLease(words[1], words.drop(2)) }
                "rule" -> daemon.change { addRule(words[1], words.drop(2).joinToString(" ")) }
                "note" -> daemon.change { words.drop(2).joinToString(" ").let { addEpisode(sessions.getValue(words[1]), it, it) } }
                "wake" -> daemon.wake()
                "offline", "online" -> daemon.setDaemonOnline(words[0] == "online")
                "link" -> println(daemon.pairLink())
                else -> println("?")
            }
        }.onFailure { println(it.message) }
    }
    daemon.stop()
}
