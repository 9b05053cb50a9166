/*
 * Lets a watch on the same network fetch the phone's paired peer state. start binds a TCP socket,
 * serves it on a background thread and advertises its port over DNS-SD. Each connection sends one
 * JSON line and gets one JSON line back from answer, which holds the peer state and a card
 * headline or a localized error.
 */
package ai.belnenix.core.store

import ai.belnenix.core.nativebridge.BelnenixCryptoBridge
import ai.belnenix.core.nativebridge.localizedText

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ServerSocket
import kotlin.concurrent.thread

/**
 * The phone side of [WearCompanionProtocol]: advertises itself on the local network and answers a
 * watch's bootstrap line with the paired peer state, as [WearCompanionClient] expects.
 */
class WearCompanionHost(private val context: Context, private val store: HomeStore) {

    private var server: ServerSocket? = null

    /** Opens the socket and advertises it; with [requirePin] a request without a PIN is refused. */
    fun start(requirePin: Boolean) {
        // Repeat calls return here, since nothing in this class sets server back to null.
        if (server != null) return
        // Port 0 lets the system pick a free port, and the advertised port is read back from
        // localPort.
        val socket = ServerSocket(0)
        server = socket
        thread(isDaemon = true, name = "wear-companion") {
            while (!socket.isClosed) {
                // accept throws once the socket is closed; runCatching turns that into null, which
                // ends the loop.
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                // Clients are served one at a time, and use closes each connection after its
                // single reply.
                client.use { c ->
                    c.soTimeout = 6000
                    val reader = BufferedReader(InputStreamReader(c.getInputStream(), Charsets.UTF_8))
                    val writer = OutputStreamWriter(c.getOutputStream(), Charsets.UTF_8)
                    // readLine returns null if the client closes without sending anything, and
                    // answer reports that as a bad request.
                    val response = answer(reader.readLine(), requirePin)
                    writer.write(BelnenixCryptoBridge.json.encodeToString(WearCompanionProtocol.BootstrapResponse.serializer(), response) + "\n")
                    writer.flush()
                }
            }
        }
        // Without an NsdManager the socket still serves but is not advertised.
        val nsd = context.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return
        val info = NsdServiceInfo().apply {
            // Only the first 12 characters of the device id go into the name; a shorter id is used
            // whole.
            serviceName = WearCompanionProtocol.SERVICE_PREFIX + store.identity.deviceId.take(12)
            serviceType = WearCompanionProtocol.SERVICE_TYPE
            port = socket.localPort
        }
        // Any exception from registerService is swallowed, and the empty listener ignores every
        // outcome.
        runCatching {
            nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, object : NsdManager.RegistrationListener {
                override fun onServiceRegistered(serviceInfo: NsdServiceInfo?) {}
                override fun onRegistrationFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {}
                override fun onServiceUnregistered(serviceInfo: NsdServiceInfo?) {}
                override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {}
            })
        }
    }

    /**
     * Checks run in order: parse, PIN presence, then peer state, so an unpaired phone gets only
     * the error. With 3 cards the headline reads "3 need your decision"; with none it reads
     * "Idle".
     */
    private fun answer(line: String?, requirePin: Boolean): WearCompanionProtocol.BootstrapResponse {
        val request = line?.let {
            runCatching { BelnenixCryptoBridge.json.decodeFromString(WearCompanionProtocol.BootstrapRequest.serializer(), it) }.getOrNull()
        } ?: return WearCompanionProtocol.BootstrapResponse(ok = false, error = localizedText("Bad request", "请求无效"))
        if (requirePin && request.pin.isNullOrBlank()) {
            return WearCompanionProtocol.BootstrapResponse(ok = false, error = localizedText("Enter the PIN shown on your phone", "请输入手机上显示的 PIN"))
        }
        val peer = store.currentPersistedPeerState()
            ?: return WearCompanionProtocol.BootstrapResponse(ok = false, error = localizedText("Pair this phone with your computer first", "请先让手机与电脑配对"))
        val count = store.cards.size
        val headline = if (count > 0) localizedText("$count need your decision", "有 $count 件等你拍板") else localizedText("Idle", "此刻平静")
        return WearCompanionProtocol.BootstrapResponse(ok = true, peerState = peer, headline = headline)
    }
}
