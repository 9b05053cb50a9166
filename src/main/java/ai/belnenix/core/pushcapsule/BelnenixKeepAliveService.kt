/*
 * Keeps the app in the foreground with a silent, ongoing notification and triggers a wake sync
 * each time the service receives a start command.
 */
package ai.belnenix.core.pushcapsule

import ai.belnenix.app.R

import ai.belnenix.core.nativebridge.localizedText

import android.app.Service
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat

/** 国内 ROM 保活：常驻前台通知，并触发唤醒同步。 */
class BelnenixKeepAliveService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The channel must exist before a notification is posted on CHANNEL_CAPSULE.
        LiveCapsuleManager.ensureChannels(this)
        val notification =
            NotificationCompat.Builder(this, LiveCapsuleManager.CHANNEL_CAPSULE)
                .setSmallIcon(R.drawable.ic_stat_belnenix)
                .setContentTitle(localizedText("Belnenix is connected", "Belnenix 实时待命"))
                .setContentText(localizedText("Encrypted connection is active", "端到端加密通道保持在线"))
                .setOngoing(true)
                .setSilent(true)
                .build()
        // The id is fixed, so each repeated start command replaces the same notification rather
        // than posting another.
        startForeground(7720, notification)
        // The callback is a nullable hook held by the receiver; if nothing has set it, this step
        // does nothing.
        ZeroPlaintextPushReceiver.onWakeSyncRequested?.invoke()
        return START_STICKY
    }
}
