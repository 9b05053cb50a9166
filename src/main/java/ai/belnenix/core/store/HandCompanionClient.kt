package ai.belnenix.core.store

import ai.belnenix.core.nativebridge.localizedText

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

/**
 * Binds to the paired `ai.belnenix.hand` APK's IPC service.
 */
class HandCompanionClient(private val context: Context?) {

    /**
     * Ids start at 1 and are unique per client.
     */
    private val reqSeq = AtomicInteger(1)
    private val inflight = ConcurrentHashMap<Int, CompletableDeferred<Bundle>>()

    /**
     * This field is written by the connection callbacks on the main thread and read from
     * coroutines, so it must be volatile.
     */
    @Volatile
    private var serviceMessenger: Messenger? = null

    private val replyMessenger: Messenger? =
        context?.let {
            Messenger(
                Handler(Looper.getMainLooper()) { msg ->
                    if (msg.what == MSG_REPLY) {
                        // Replies are matched by the request id carried in arg1. A reply whose
                        // entry was already removed after a timeout finds nothing and is dropped.
                        // The data is copied because the Message is recycled after this handler
                        // returns.
                        inflight.remove(msg.arg1)?.complete(Bundle(msg.data))
                        true
                    } else {
                        false
                    }
                },
            )
        }

    private val connection =
        object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                // The signature is checked again on connect, so a companion replaced after
                // bindService is never used.
                if (!isInstalledAndSignatureTrusted()) {
                    serviceMessenger = null
                    return
                }
                serviceMessenger = service?.let { Messenger(it) }
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                serviceMessenger = null
            }
        }

    fun isInstalledAndSignatureTrusted(): Boolean {
        val ctx = context ?: return false
        val pm = ctx.packageManager
        // getPackageInfo throws when the package is absent, and runCatching turns that into false.
        val installed = runCatching { pm.getPackageInfo(HAND_PACKAGE, 0) }.isSuccess
        if (!installed) return false
        // Only an exact signer match with this app counts as trusted.
        return pm.checkSignatures(ctx.packageName, HAND_PACKAGE) ==
            PackageManager.SIGNATURE_MATCH
    }

    fun ensureBound(): Boolean {
        val ctx = context ?: return false
        if (!isInstalledAndSignatureTrusted()) return false
        // A live messenger means no rebind. After a disconnect it is null, so the next call binds
        // again.
        if (serviceMessenger != null) return true

        val intent =
            Intent(ACTION_BIND_HAND).apply {
                component = ComponentName(HAND_PACKAGE, HAND_SERVICE_CLASS)
            }
        return runCatching { ctx.bindService(intent, connection, Context.BIND_AUTO_CREATE) }.getOrDefault(false)
    }

    suspend fun isAccessibilityReady(): Boolean {
        // Unbound, timed-out or failed requests report false.
        val reply = sendRequest(MSG_PING, Bundle()) ?: return false
        return reply.getBoolean("accessibility_enabled", false)
    }

    suspend fun syncActiveLease(leaseId: String?, allowedApps: List<String>, allowAct: Boolean, expiresAt: String?) {
        // When the companion is unavailable, the lease is not sent and no error is returned.
        if (!ensureBound()) return
        val data =
            Bundle().apply {
                putString("lease_id", leaseId)
                putStringArrayList("allowed_apps", ArrayList(allowedApps))
                putBoolean("allow_act", allowAct)
                putString("expires_at", expiresAt)
            }
        sendRequest(MSG_SYNC_LEASE, data)
    }

    suspend fun observe(
        bundleId: String?,
        allowedApps: List<String>,
        screenshot: Boolean,
        ocr: Boolean,
        maxElements: Int,
    ): HandStepOutcome {
        if (!ensureBound()) {
            return HandStepOutcome(ok = false, error = localizedText("Install or connect the Belnenix Hand companion", "未安装或未连接同签名 Belnenix Hand 扩展包"))
        }
        // This waits at most 800 ms (10 × 80). sendRequest then waits up to a further 3.5 s.
        repeat(10) {
            if (serviceMessenger == null) delay(80)
        }
        val data =
            Bundle().apply {
                putString("bundle_id", bundleId)
                putStringArrayList("allowed_apps", ArrayList(allowedApps))
                putBoolean("screenshot", screenshot)
                putBoolean("ocr", ocr)
                putInt("max_elements", maxElements)
            }
        val reply = sendRequest(MSG_OBSERVE, data) ?: return HandStepOutcome(ok = false, error = localizedText("Belnenix Hand did not respond in time", "Belnenix Hand 响应超时"))
        return parseOutcome(reply)
    }

    suspend fun act(
        stepJson: String?,
        allowedApps: List<String>,
        screenshot: Boolean,
        ocr: Boolean,
        maxElements: Int,
    ): HandStepOutcome {
        if (!ensureBound()) {
            return HandStepOutcome(ok = false, error = localizedText("Install or connect the Belnenix Hand companion", "未安装或未连接同签名 Belnenix Hand 扩展包"))
        }
        repeat(10) {
            if (serviceMessenger == null) delay(80)
        }
        val data =
            Bundle().apply {
                putString("step_json", stepJson)
                putStringArrayList("allowed_apps", ArrayList(allowedApps))
                putBoolean("screenshot", screenshot)
                putBoolean("ocr", ocr)
                putInt("max_elements", maxElements)
            }
        val reply = sendRequest(MSG_ACT, data) ?: return HandStepOutcome(ok = false, error = localizedText("Belnenix Hand ran out of time", "Belnenix Hand 执行动作超时"))
        return parseOutcome(reply)
    }

    private suspend fun sendRequest(what: Int, payload: Bundle?): Bundle? {
        if (!ensureBound()) return null
        var waited = 0L
        // bindService returns before onServiceConnected runs. This polls up to 3500 ms in 50 ms
        // steps, about 70 checks.
        while (serviceMessenger == null && waited < 3500L) {
            delay(50)
            waited += 50
        }
        val messenger = serviceMessenger ?: return null
        val req = reqSeq.getAndIncrement()
        val deferred = CompletableDeferred<Bundle>()
        inflight[req] = deferred
        val msg =
            Message.obtain(null, what, req, 0).apply {
                replyTo = replyMessenger
                data = payload
            }
        return try {
            messenger.send(msg)
            // Each request waits at most 12 s. A null result means timeout or failure, and callers
            // turn it into an error outcome.
            withTimeout(12_000) { deferred.await() }
        } catch (e: Throwable) {
            // A timeout or a failed send removes the entry so the map does not grow. Any late
            // reply is then ignored. A cancelled caller is rethrown, not reported as a timeout.
            inflight.remove(req)
            if (e is CancellationException && e !is TimeoutCancellationException) throw e
            null
        }
    }

    private fun parseOutcome(bundle: Bundle): HandStepOutcome =
        HandStepOutcome(
            ok = bundle.getBoolean("ok", false),
            snapshotJson = bundle.getString("snapshot_json"),
            screenshotBase64 = bundle.getString("screenshot_b64"),
            ocrLines = bundle.getStringArrayList("ocr_lines")?.toList().orEmpty(),
            error = bundle.getString("error"),
        )

    data class HandStepOutcome(
        val ok: Boolean,
        val snapshotJson: String? = null,
        val screenshotBase64: String? = null,
        val ocrLines: List<String> = emptyList(),
        val error: String? = null,
    )

    companion object {
        const val HAND_PACKAGE = "ai.belnenix.hand"
        const val HAND_SERVICE_CLASS = "$HAND_PACKAGE.HandIpcService"
        const val ACTION_BIND_HAND = "$HAND_PACKAGE.action.BIND_HAND"
        const val MSG_PING = 1
        const val MSG_SYNC_LEASE = 2
        const val MSG_OBSERVE = 3
        const val MSG_ACT = 4
        const val MSG_REPLY = 100
    }
}
