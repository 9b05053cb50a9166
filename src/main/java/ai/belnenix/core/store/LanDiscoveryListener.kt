package ai.belnenix.core.store

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

/**
 * NSD discovery listener that hands every found service to a
 * [LanResolveListener], which records the resolved `ip:port` in
 * [WireTransport.discoveredLan].
 */
class LanDiscoveryListener(
  private val nsd: NsdManager,
  private val transport: WireTransport,
) : NsdManager.DiscoveryListener {
  /**
   * Start and stop failures are ignored, so nothing retries discovery here.
   */
  override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
  override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
  override fun onDiscoveryStarted(regType: String) = Unit
  override fun onDiscoveryStopped(serviceType: String) = Unit
  /**
   * Every found service gets a fresh resolve listener. Lost services are never removed from
   * discoveredLan.
   */
  override fun onServiceFound(serviceInfo: NsdServiceInfo) {
    nsd.resolveService(serviceInfo, LanResolveListener(transport))
  }
  override fun onServiceLost(serviceInfo: NsdServiceInfo) = Unit
}
