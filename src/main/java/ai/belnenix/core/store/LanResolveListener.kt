package ai.belnenix.core.store

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

/**
 * NSD resolve listener for LAN daemons. Writes resolved records as `ip:port`
 * into [WireTransport.discoveredLan] keyed by service name and triggers an
 * immediate reconnect when an already-paired daemon shows up on the LAN.
 */
internal class LanResolveListener(
  private val transport: WireTransport,
) : NsdManager.ResolveListener {
  /**
   * Failed resolves are ignored, so that service never enters discoveredLan.
   */
  override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = Unit
  override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
    val address = serviceInfo.host ?: return
    val ip = address.hostAddress ?: return
    val port = serviceInfo.port
    // Records without a host address or with a non-positive port are skipped.
    if (port <= 0) return
    transport.discoveredLan[serviceInfo.serviceName] = "$ip:$port"
    transport.peersById.values.takeIf { it.isNotEmpty() }?.let { peers ->
      val matchesPairedDaemon = peers.any { peer ->
        serviceInfo.serviceName.contains(peer.deviceId.take(12), ignoreCase = true)
      }
      if (!matchesPairedDaemon) return@let
      // A daemon this device has paired with shows up on the LAN — reconnect now.
      when {
        // No reconnect while already on LAN, or without both identity and relay URL.
        transport.linkState.value == WireTransport.LinkState.CONNECTED_LAN -> Unit
        transport.currentIdentity != null && transport.currentRelayUrl != null -> transport.reconnectNow()
        else -> Unit
      }
    }
  }
}
