package ai.belnenix.core.store

import ai.belnenix.core.nativebridge.EnvelopeOpenOutcome
import ai.belnenix.core.nativebridge.NativeIdentity
import ai.belnenix.core.nativebridge.NativeSessionCodec
import ai.belnenix.core.nativebridge.ParsedPairInvite
import ai.belnenix.core.nativebridge.BelnenixCryptoBridge
import ai.belnenix.core.nativebridge.WireEnvelope
import ai.belnenix.core.nativebridge.localizedText

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.nsd.NsdManager

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.selects.select

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket

/**
 * Three-lane wire transport: LAN first, relay as fallback.
 *
 * ## Lane Model
 * Outbound envelopes are queued on lane 0, 1 or 2 and drained in that priority
 * order whenever a link is up.
 *
 * ## Transport Selection
 * 1. A LAN endpoint (static hint or mDNS discovery) → connect via `ws://host:port/entry`
 * 2. No LAN endpoint, or it fails → the relay WebSocket
 * 3. After the link drops → `DISCONNECTED` state with auto-reconnect backoff
 */
class WireTransport(
    private val appContext: Context?,
    private val onPushFrame: (fromDeviceId: String, verb: String, body: JsonObject) -> Unit,
    /** Fired when a peer's presence changes. */
    internal val onPeerPresence: (deviceId: String, online: Boolean, devicePaired: Boolean) -> Unit,
) {
    private data class OutboundJob(val lane: Int, val wireText: String)

    /**
     * SupervisorJob keeps one failed child, such as a connection loop, from cancelling the sender.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * A read timeout of 0 disables it for the long-lived socket. Liveness is checked by the 20 s
     * ping instead.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    enum class LinkState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED_RELAY,
        CONNECTED_LAN
    }

    internal val _linkState = MutableStateFlow(LinkState.DISCONNECTED)
    val linkState: StateFlow<LinkState> = _linkState

    // Three priority lanes with Channel-backed priority dispatcher
    private val lane0 = Channel<String>(Channel.UNLIMITED)
    private val lane1 = Channel<String>(Channel.UNLIMITED)
    private val lane2 = Channel<String>(Channel.UNLIMITED)

    /**
     * Wakes the parked sender once a link is up so queued frames get sent.
     * Conflated: bursts of wakes coalesce into one.
     */
    internal val linkWakeSignal = Channel<Unit>(Channel.CONFLATED)

    // Pending reply futures keyed by request id
    private val pendingReplies = ConcurrentHashMap<String, CompletableDeferred<Result<JsonObject>>>()

    // Active session state
    @Volatile private var activeSocket: WebSocket? = null
    private var activeCodec: NativeSessionCodec? = null
    internal var currentIdentity: NativeIdentity? = null
    internal var currentRelayUrl: String? = null
    private var connectionLoopJob: Job? = null
    private var senderJob: Job? = null
    /** Per-peer session key cache (device_id -> session key b64) */
    private val sessionKeys = ConcurrentHashMap<String, String>()
    /** Discovered LAN endpoints (mDNS service name -> host:port) */
    internal val discoveredLan = ConcurrentHashMap<String, String>()

    /** Monotonic sequence counter for outbound envelopes */
    private val seqCounter = AtomicLong(1)
    /** Monotonic counter for request ids */
    private val reqCounter = AtomicLong(1)

    /**
     * Active operational set: the paired peers this device maintains an E2E
     * session with. Keyed by device id.
     * Each entry carries the endpoints/keys needed to (re)establish the link.
     */
    data class PeerTarget(
        val deviceId: String,
        val name: String,
        val edPubB64: String,
        val xPubB64: String,
        val lanEndpoints: List<String> = emptyList(),
    )
    internal val peersById = ConcurrentHashMap<String, PeerTarget>()

    /** Push endpoints supplied after start(); registered over the live relay link. */
    private var pendingFcmToken: String? = null
    private var pendingUnifiedPushEndpoint: String? = null

    /** The default-network callback and the LAN discovery listener, kept so close() can end them. */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var lanDiscovery: LanDiscoveryListener? = null

    init {
        startThreeLaneDispatcher()
        registerNetworkCallbacks()
        startLanDiscovery()
    }

    // When the OS reports a network appearing while no link is up, reconnect
    // immediately instead of waiting out the backoff.
    private fun registerNetworkCallbacks() {
        // Without a context, only backoff reconnects happen.
        val ctx = appContext ?: return
        try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Reconnects only if start() has set a relay URL and the link is fully down,
                    // not while a connection attempt is in progress.
                    if (_linkState.value == LinkState.DISCONNECTED && currentRelayUrl != null) {
                        reconnectNow()
                    }
                }
            }.also { networkCallback = it })
        } catch (_: Throwable) {
            // Best-effort only: backoff reconnects still happen without this.
        }
    }

    // ═══════════════════════════════════════════════════════
    // Three-Lane Priority Dispatcher
    // ═══════════════════════════════════════════════════════

    private fun startThreeLaneDispatcher() {
        senderJob = scope.launch {
            while (isActive) {
                val socket = activeSocket
                if (socket != null && (_linkState.value == LinkState.CONNECTED_RELAY || _linkState.value == LinkState.CONNECTED_LAN)) {
                    // Drain in strict priority order: lane 0 > lane 1 > lane 2; wait on all
                    // three when they are empty.
                    val nextMessage = lane0.tryReceive().getOrNull()
                        ?: lane1.tryReceive().getOrNull()
                        ?: lane2.tryReceive().getOrNull()
                        ?: select<String> {
                            lane0.onReceive { it }
                            lane1.onReceive { it }
                            lane2.onReceive { it }
                        }
                    
                    // Re-validate link state immediately before send to prevent race
                    val currentSocket = activeSocket
                    // Checks the link again after the possibly long wait in select, because the
                    // socket may have gone away in the meantime.
                    if (currentSocket != null && (_linkState.value == LinkState.CONNECTED_RELAY || _linkState.value == LinkState.CONNECTED_LAN)) {
                        currentSocket.send(nextMessage)
                    } else {
                        // Link dropped while we were selecting; reinject into lane0 for retry
                        lane0.trySend(nextMessage)
                    }
                } else {
                    // No live socket: park on the wake signal. Also returns if the
                    // channel is closed.
                    linkWakeSignal.receiveCatching()
                }
            }
        }
    }

    private fun enqueueWire(lane: Int, wireJson: String) {
        // Out-of-range lanes are clamped, so -1 goes to lane 0 and 5 goes to lane 2. The channels
        // are unbounded, so trySend only fails once a channel is closed.
        when (lane.coerceIn(0, 2)) {
            0 -> lane0.trySend(wireJson)
            1 -> lane1.trySend(wireJson)
            else -> lane2.trySend(wireJson)
        }
    }

    // ═══════════════════════════════════════════════════════
    // LAN Discovery (mDNS)
    // ═══════════════════════════════════════════════════════

    private fun startLanDiscovery() {
        val ctx = appContext ?: return
        try {
            val nsdManager = ctx.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return
            nsdManager.discoverServices("_belnenix._tcp.", NsdManager.PROTOCOL_DNS_SD, LanDiscoveryListener(nsdManager, this).also { lanDiscovery = it })
        } catch (_: Throwable) {
            // mDNS is best-effort; relay fallback handles connectivity
        }
    }

    // ═══════════════════════════════════════════════════════
    // Connection Lifecycle
    // ═══════════════════════════════════════════════════════

    fun start(
        identity: NativeIdentity,
        relayUrl: String,
        peers: List<PeerTarget>,
    ) {
        // close() cancels the sender and ends the network callback and LAN discovery, so a later
        // start() restarts them here.
        if (senderJob?.isActive != true) {
            startThreeLaneDispatcher()
            registerNetworkCallbacks()
            startLanDiscovery()
        }
        currentIdentity = identity
        currentRelayUrl = normalizeWsUrl(relayUrl)
        // Each start replaces all peers and keys. A peer whose key derivation fails is still
        // listed, but ask/write to it fail immediately for lack of a key.
        peersById.clear()
        sessionKeys.clear()
        for (p in peers) {
            peersById[p.deviceId] = p
            BelnenixCryptoBridge.deriveSessionKey(identity, p.deviceId, p.xPubB64).onSuccess { key ->
                sessionKeys[p.deviceId] = key
            }
        }
        reconnectNow()
    }

    /** Supply FCM / UnifiedPush endpoints once they exist (often after the socket is already
     *  up). Held until flushed over the live relay. */
    fun updatePushEndpoints(fcmToken: String? = null, unifiedPushUrl: String? = null) {
        // Blank values are ignored and the previous value is kept. Values are never cleared after
        // sending, so they go out again on every relay hello.
        if (!fcmToken.isNullOrBlank()) pendingFcmToken = fcmToken
        if (!unifiedPushUrl.isNullOrBlank()) pendingUnifiedPushEndpoint = unifiedPushUrl
        flushPushRegistration()
    }

    internal fun flushPushRegistration() {
        val socket = activeSocket ?: return
        if (_linkState.value != LinkState.CONNECTED_RELAY) return
        // Nothing is sent when neither endpoint has been supplied.
        if (pendingFcmToken == null && pendingUnifiedPushEndpoint == null) return
        // Relay-level frame (not E2E-sealed).
        val obj = buildJsonObject {
            put("t", "push")
            pendingFcmToken?.let { put("fcm", it) }
            pendingUnifiedPushEndpoint?.let { put("up", it) }
        }
        socket.send(obj.toString())
    }

    /**
     * Cancels any running connection loop and starts a new one with the backoff reset.
     * Also called on platform connectivity changes.
     */
    fun reconnectNow() {
        connectionLoopJob?.cancel()
        connectionLoopJob = scope.launch {
            // Backoff after failed attempts goes 600, 1200, 2400, 4800, 9600 ms and then stays at
            // 12 000 ms.
            var delayMs = 600L
            while (isActive) {
                // The loop ends once identity or relay URL is missing.
                val identity = currentIdentity ?: break
                val relayUrl = currentRelayUrl ?: break
                val connected = tryConnectOnce(identity, relayUrl)
                // A session that reached hello and then dropped waits 800 ms before the next
                // attempt. If that attempt fails, the wait goes to 1600 ms, then 3200 ms, and so
                // on.
                if (connected) {
                    // Connected and then disconnected; brief settle delay before reconnect.
                    delayMs = 800L
                }
                delay(delayMs)
                delayMs = (delayMs * 2).coerceAtMost(12_000L)
            }
        }
    }

    /**
     * Reachability, tried in priority order:
     *   1. LAN direct (static LAN hints / discovered mDNS endpoints).
     *   2. The relay.
     */
    private suspend fun tryConnectOnce(identity: NativeIdentity, relayWsUrl: String): Boolean {
        // 1. LAN first.
        val (lanPeer, lanUrl) = resolveLanCandidate()
            ?.let { pair -> pair.first to "ws://${pair.second}/entry" }
            ?: (null to null)
        if (lanPeer != null && lanUrl != null) {
            // A failed LAN attempt falls through to the relay within the same call, so one loop
            // iteration may try both.
            if (tryConnectEndpoint(identity, lanUrl, lanPeer)) return true
        }
        // 2. Relay.
        return tryConnectEndpoint(identity, relayWsUrl, null)
    }

    private fun resolveLanCandidate(): Pair<PeerTarget, String>? {
        for (peer in peersById.values) {
            // A peer's static LAN endpoints win over mDNS results. The first peer that has either
            // one is used, and iteration order over the map is not fixed.
            peer.lanEndpoints.firstOrNull { it.isNotBlank() }?.let { return peer to it }
            val hint = discoveredLan.entries
                .firstOrNull { it.key.contains(peer.deviceId.take(12), ignoreCase = true) }
                ?.value
            if (hint != null) return peer to hint
        }
        return null
    }

    /**
     * Connect to one endpoint (LAN `/entry` or the relay) and serve it until the socket
     * closes. Returns whether the connection *succeeded* (welcome received), as opposed to
     * timed out / refused. The caller resets its backoff only on true success.
     */
    private suspend fun tryConnectEndpoint(identity: NativeIdentity, targetUrl: String, lanPeer: PeerTarget?): Boolean {
        _linkState.value = LinkState.CONNECTING

        // Completes once the socket has closed or failed.
        val closed = CompletableDeferred<Unit>()
        val newCodec = NativeSessionCodec()
        // The previous connection's codec is closed before being replaced, so only one codec is
        // active at a time.
        activeCodec?.close()
        activeCodec = newCodec

        // Set once the welcome arrived, i.e. the link was genuinely live.
        val handshaked = Ref.BooleanRef()

        val socket = client.newWebSocket(
            Request.Builder().url(targetUrl).build(),
            EndpointWebSocketListener(identity, this, lanPeer != null, Ref.ObjectRef(), lanPeer, handshaked, newCodec, closed),
        )
        activeSocket = socket

        // Serve the link until the socket closes or fails. A cancelled loop (reconnectNow, start
        // or close) still runs the cleanup, and closes this socket so no old link stays live.
        try {
            closed.await()
        } finally {
            socket.close(1000, "done")
            // Only clears the shared state if no newer connection has replaced this socket, so a
            // late close of an old link cannot mark a live one as disconnected.
            if (activeSocket === socket) {
                activeSocket = null
                _linkState.value = LinkState.DISCONNECTED
                // A live link that dropped leaves its peers out of reach.
                if (handshaked.element) peersById.keys.forEach { onPeerPresence(it, false, false) }
            }
            newCodec.close()
        }
        return handshaked.element
    }

    internal fun handleIncomingEnvelope(
        identity: NativeIdentity,
        codec: NativeSessionCodec,
        rawText: String,
        envObj: JsonObject
    ) {
        // An envelope without a from field is attributed to the first known peer. With no peers at
        // all, the frame is dropped.
        val fromId = envObj["from"]?.jsonPrimitive?.contentOrNull ?: peersById.keys.firstOrNull() ?: return
        // Frames from a sender with no derived session key are dropped without being opened.
        val sessionKey = sessionKeys[fromId] ?: return

        val openRes = codec.open(sessionKey, identity.deviceId, rawText)
        openRes.getOrNull()?.let { outcome ->
            if (outcome is EnvelopeOpenOutcome.DecodedFrame) {
                val frame = outcome.frame
                val t = frame["t"]?.jsonPrimitive?.contentOrNull
                if (t == "reply") {
                    val re = frame["re"]?.jsonPrimitive?.contentOrNull
                    val verb = frame["verb"]?.jsonPrimitive?.contentOrNull ?: ""
                    val body = frame["body"] as? JsonObject ?: buildJsonObject {}
                    
                    // A reply with a request id resolves the waiting ask/write. A reply without
                    // one is delivered as a push frame. An error without a request id is dropped.
                    if (!re.isNullOrEmpty()) {
                        // remove-then-complete means each request resolves at most once. Replies
                        // for ids that already timed out, or were never issued, are ignored.
                        pendingReplies.remove(re)?.complete(Result.success(body))
                    } else {
                        onPushFrame(fromId, verb, body)
                    }
                } else if (t == "error") {
                    val re = frame["re"]?.jsonPrimitive?.contentOrNull
                    val code = frame["code"]?.jsonPrimitive?.contentOrNull ?: "remote_error"
                    if (!re.isNullOrEmpty()) {
                        pendingReplies.remove(re)?.complete(Result.failure(IllegalStateException(code)))
                    }
                }
            }
        }
    }

    // ═══════════════════════════════════════════════════════
    // RPC Primitives (ask/reply + write/result)
    // ═══════════════════════════════════════════════════════

    /**
     * Read RPC. Bounded by a 12 s timeout; resolves with the daemon's reply body
     * or a Result.failure carrying the remote error code (or the timeout).
     *
     * [lane] defaults to lane 1.
     */
    suspend fun ask(peerId: String, verb: String, bodyJson: String = "{}", lane: Int = 1): Result<JsonObject> {
        val identity = currentIdentity ?: return Result.failure(IllegalStateException(localizedText("Device keys are unavailable",
            "\u5c1a\u672a\u521d\u59cb\u5316\u8bbe\u5907\u5bc6\u94a5")))
        val sessionKeyB64 = sessionKeys[peerId] ?: return Result.failure(IllegalStateException(localizedText("Could not establish an encrypted connection to your computer",
            "\u7f3a\u5c11\u76ee\u6807\u7535\u8111\u4f1a\u8bdd\u5bc6\u94a5")))
        
        val requestId = "a-${reqCounter.getAndIncrement()}"
        val frameJsonRes = BelnenixCryptoBridge.buildAskFrame(requestId, verb, bodyJson)
        val frameJson = frameJsonRes.getOrElse { return Result.failure(it) }

        val promise = CompletableDeferred<Result<JsonObject>>()
        // Registered before the frame is queued, so even a very fast reply finds its waiter.
        pendingReplies[requestId] = promise

        // Seal and dispatch batch to appropriate internal transport lane
        sendSealedBatch(sessionKeyB64, identity.deviceId, peerId, frameJson, lane)

        // Race timeout
        val timeoutResult = try {
            // withTimeout throws on expiry. The catch turns that into a Result.failure instead of
            // propagating it.
            withTimeout(12_000L) {
                awaitAskResult(promise)
            }
        } catch (e: Throwable) {
            Result.failure(e)
        }

        // On failure the entry is removed here so a late reply is ignored. On success the reply
        // handler has already removed it.
        if (timeoutResult.isFailure) {
            pendingReplies.remove(requestId)
        }
        return timeoutResult
    }

    /**
     * Signed-write RPC. Bounded by a 15 s timeout; resolves with the daemon's
     * `result` body or a Result.failure carrying the remote error code (or the
     * timeout). interrupt/queue_op carry the exp window. [lane] defaults to lane 0.
     */
    suspend fun write(homeId: String, peerId: String, verb: String, bodyJson: String, lane: Int = 0): Result<JsonObject> {
        val identity = currentIdentity ?: return Result.failure(IllegalStateException(localizedText("Device keys are unavailable",
            "\u5c1a\u672a\u521d\u59cb\u5316\u8bbe\u5907\u5bc6\u94a5")))
        val sessionKeyB64 = sessionKeys[peerId] ?: return Result.failure(IllegalStateException(localizedText("Could not establish an encrypted connection to your computer",
            "\u7f3a\u5c11\u76ee\u6807\u7535\u8111\u4f1a\u8bdd\u5bc6\u94a5")))

        // Write ids combine the counter with the current time in ms, unlike ask ids, which use the
        // counter alone.
        val requestId = "w-${reqCounter.getAndIncrement()}-${System.currentTimeMillis()}"
        val frameJsonRes = BelnenixCryptoBridge.signWriteFrame(identity, homeId, peerId, verb, requestId, bodyJson)
        val frameJson = frameJsonRes.getOrElse { return Result.failure(it) }

        val promise = CompletableDeferred<Result<JsonObject>>()
        pendingReplies[requestId] = promise

        // Expiry is in epoch seconds, 15 s ahead, matching the write timeout. For example, a send
        // at 1 000 000 s carries exp 1 000 015. Other verbs carry no exp.
        val exp = if (verb == "interrupt" || verb == "queue_op") System.currentTimeMillis() / 1000 + 15L else null
        sendSealedBatch(sessionKeyB64, identity.deviceId, peerId, frameJson, lane, exp)

        val timeoutResult = try {
            withTimeout(15_000L) {
                awaitWriteResult(promise)
            }
        } catch (e: Throwable) {
            Result.failure(e)
        }

        if (timeoutResult.isFailure) {
            pendingReplies.remove(requestId)
        }
        return timeoutResult
    }

    private fun sendSealedBatch(sessionKeyB64: String, fromId: String, toId: String, frameJson: String, lane: Int, exp: Long? = null) {
        // Advances the counter by 16 on every batch, so successive batches get base sequence
        // numbers 1, 17, 33 and so on, and two batches never share a base even when sent
        // concurrently.
        val seq = seqCounter.getAndAdd(16)
        BelnenixCryptoBridge.sealFrame(sessionKeyB64, seq, fromId, toId, frameJson, true).getOrNull()?.let { batch ->
            val packaged = batch.envelopes.map { base ->
                if (exp != null) base.copy(exp = exp) else base
            }
            for (env in packaged) {
                val wire = BelnenixCryptoBridge.json.encodeToString(WireEnvelope.serializer(), env)
                enqueueWire(lane, wire)
            }
        }
    }

    // ═══════════════════════════════════════════════════════
    // Pairing
    // ═══════════════════════════════════════════════════════

    sealed interface PairOutcome {
        data class Admitted(
            val homeId: String,
            val daemonName: String,
            val homeName: String?
        ) : PairOutcome

        /**
         * Terminal refusal from the daemon; [code] names the reason. The UI must show
         * an actionable message, not a spinner.
         */
        data class Denied(val code: String) : PairOutcome

        data class WaitingApproval(
            val fingerprint: String,
            val approver: String
        ) : PairOutcome
    }

    suspend fun connectAndPair(
        identity: NativeIdentity,
        invite: ParsedPairInvite,
        deviceName: String,
        onPendingFingerprint: (fingerprint: String, approver: String) -> Unit,
    ): Result<PairOutcome> {
        return runCatching {
            val normalizedUrl = normalizeWsUrl(invite.relay)
            val deferred = CompletableDeferred<PairOutcome>()

            val sessionKeyB64 = BelnenixCryptoBridge.deriveSessionKey(identity, invite.daemonId, invite.daemonXB64).getOrThrow()
            val pairCodec = NativeSessionCodec()

            val webSocket = client.newWebSocket(
                Request.Builder().url(normalizedUrl).build(),
                PairSocketListener(identity, invite, deviceName, pairCodec, sessionKeyB64, deferred, onPendingFingerprint),
            )

            try {
                withTimeout(45_000L) { awaitPairOutcome(deferred) }
            } finally {
                webSocket.close(1000, "pair_done")
                pairCodec.close()
            }
        }
    }

    fun close() {
        connectionLoopJob?.cancel()
        senderJob?.cancel()
        // Drain queued frames so a stopped transport holds no deliverable work.
        while (lane0.tryReceive().isSuccess) {}
        while (lane1.tryReceive().isSuccess) {}
        while (lane2.tryReceive().isSuccess) {}
        // The keys are copied first so entries can be removed while iterating.
        pendingReplies.keys.toList().forEach { key ->
            pendingReplies.remove(key)?.complete(Result.failure(IllegalStateException("transport_closed")))
        }
        activeSocket?.close(1000, "shutdown")
        activeSocket = null
        _linkState.value = LinkState.DISCONNECTED
        activeCodec?.close()
        // Without a relay URL, a network change or a resolved LAN service no longer reconnects.
        currentRelayUrl = null
        networkCallback?.let { cb -> runCatching { appContext?.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(cb) } }
        lanDiscovery?.let { l -> runCatching { appContext?.getSystemService(NsdManager::class.java)?.stopServiceDiscovery(l) } }
        networkCallback = null
        lanDiscovery = null
    }

    private fun normalizeWsUrl(raw: String): String {
        var url = raw.trim().trimEnd('/')
        when {
            url.startsWith("https://") -> url = "wss://${url.removePrefix("https://")}"
            url.startsWith("http://") -> url = "ws://${url.removePrefix("http://")}"
        }
        if (!url.endsWith("/ws") && !url.endsWith("/entry")) {
            url += "/ws"
        }
        return url
    }
}
