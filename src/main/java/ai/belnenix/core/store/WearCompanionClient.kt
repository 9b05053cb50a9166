/*
 * Pairs a watch with the Belnenix phone app over a local TCP link. discoverAndBootstrap first
 * looks for the phone through NSD (DNS-SD) for up to 4.5 seconds, then passes the resolved host
 * and port to bootstrapOverTcp. That method sends the watch's identity as one JSON line, reads one
 * JSON reply line, and on success hands the returned peer state to the HomeStore before returning
 * it. Socket errors, parse errors and rejected replies all come back as a failed Result instead of
 * being thrown.
 */
package ai.belnenix.core.store

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

import ai.belnenix.core.nativebridge.BelnenixCryptoBridge
import ai.belnenix.core.nativebridge.localizedText

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.Socket

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.encodeToString

object WearCompanionClient {
    suspend fun bootstrapOverTcp(
        host: String,
        port: Int,
        watchStore: HomeStore,
        watchName: String = "Wear OS Watch",
        pin: String? = null,
    ): Result<HomeStore.PersistedPeerState> = withContext(Dispatchers.IO) {
        runCatching {
            Socket(host, port).use { socket ->
                socket.soTimeout = 6000
                val writer = OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8)
                val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))

                val request = WearCompanionProtocol.BootstrapRequest(
                    watchDeviceId = watchStore.identity.deviceId,
                    watchEdPubHex = watchStore.identity.edPubHex,
                    watchXPubHex = watchStore.identity.xPubHex,
                    watchName = watchName,
                    pin = pin,
                )
                // Requests are newline-delimited, so the trailing "\n" lets the phone read the
                // request as one line. The flush pushes it out before this side blocks waiting for
                // the reply.
                writer.write(BelnenixCryptoBridge.json.encodeToString(request) + "\n")
                writer.flush()

                // A null line means the phone closed the connection without replying.
                val responseLine = reader.readLine() ?: error(localizedText("Your phone did not respond", "手机端未响应"))
                val response = BelnenixCryptoBridge.json.decodeFromString<WearCompanionProtocol.BootstrapResponse>(responseLine)
                // A reply counts as success only when ok is true and peerState is present.
                // Otherwise the phone's error text, or the default prompt if it sent none, becomes
                // the failure message.
                if (!response.ok || response.peerState == null) {
                    error(response.error ?: localizedText(
                        "Open Belnenix on your phone to connect for the first time",
                        "请先在手机上打开 Belnenix 完成首次连接",
                    ))
                }

                val peerState = response.peerState
                // The store update runs on the main thread when the store has an Android context;
                // otherwise Unconfined runs it directly on the current thread.
                withContext(if (watchStore.hasAndroidContext) Dispatchers.Main else Dispatchers.Unconfined) {
                    watchStore.adoptCompanionPeerState(peerState)
                }
                peerState
            }
        }
    }

    suspend fun discoverAndBootstrap(
        context: Context,
        watchStore: HomeStore,
        watchName: String = "Wear OS Watch",
    ): Result<HomeStore.PersistedPeerState> {
        // 限定 4.5 秒发现窗口：超过则认为手机端未运行。
        val endpoint = withTimeoutOrNull(4500L) { discoverPhoneEndpoint(context) }
            ?: return Result.failure(IllegalStateException(localizedText(
                "Open Belnenix on your phone and move your watch closer",
                "未在当前网络或蓝牙共享网络发现已打开的手机端 Belnenix",
            )))
        // No PIN is passed on this path, so the request goes out with pin set to null.
        return bootstrapOverTcp(endpoint.first, endpoint.second, watchStore, watchName)
    }

    /**
     * Resumes with null when NSD is unavailable or discovery cannot start. Otherwise it resumes
     * with the first matching service that resolves to a host address.
     */
    private suspend fun discoverPhoneEndpoint(context: Context): Pair<String, Int>? =
        suspendCancellableCoroutine { cont ->
            val manager = context.getSystemService(Context.NSD_SERVICE) as? NsdManager
            if (manager == null) {
                if (cont.isActive) cont.resume(null)
                return@suspendCancellableCoroutine
            }
            // Kept in a variable so the resolve callback, created inside the listener, can stop
            // this same discovery.
            var discoveryListener: NsdManager.DiscoveryListener? = null
            val listener = object : NsdManager.DiscoveryListener {
                override fun onStartDiscoveryFailed(serviceType: String?, errorCode: Int) {
                    if (cont.isActive) cont.resume(null)
                }
                override fun onStopDiscoveryFailed(serviceType: String?, errorCode: Int) {}
                override fun onDiscoveryStarted(serviceType: String?) {}
                override fun onDiscoveryStopped(serviceType: String?) {}
                override fun onServiceLost(serviceInfo: NsdServiceInfo?) {}
                override fun onServiceFound(serviceInfo: NsdServiceInfo?) {
                    serviceInfo ?: return
                    // Only services whose name starts with SERVICE_PREFIX are resolved; all others
                    // on the network are ignored.
                    if (!serviceInfo.serviceName.startsWith(WearCompanionProtocol.SERVICE_PREFIX)) return
                    manager.resolveService(serviceInfo, object : NsdManager.ResolveListener {
                        // A failed resolve leaves the coroutine waiting for another match or for
                        // the caller's timeout.
                        override fun onResolveFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {}
                        override fun onServiceResolved(resolved: NsdServiceInfo?) {
                            resolved ?: return
                            val host = resolved.host?.hostAddress ?: return
                            val port = resolved.port
                            try {
                                // Discovery is stopped before resuming, and any error thrown while
                                // stopping is swallowed.
                                discoveryListener?.let { manager.stopServiceDiscovery(it) }
                            } catch (_: Throwable) {}
                            // The isActive check prevents a second resume when several matching
                            // services resolve, or when one resolves after cancellation.
                            if (cont.isActive) cont.resume(host to port)
                        }
                    })
                }
            }
            discoveryListener = listener
            // When withTimeoutOrNull cancels the wait, discovery is stopped here so the listener
            // does not keep running afterwards.
            cont.invokeOnCancellation {
                try { manager.stopServiceDiscovery(listener) } catch (_: Throwable) {}
            }
            try {
                // If discoverServices itself throws, the catch resumes with null straight away
                // rather than waiting out the timeout.
                manager.discoverServices(WearCompanionProtocol.SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
            } catch (_: Throwable) {
                if (cont.isActive) cont.resume(null)
            }
        }
}
