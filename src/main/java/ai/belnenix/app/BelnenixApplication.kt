/*
 * Starts the app-wide state when the process begins and keeps the lock-screen capsule and the wear
 * companion in step with that state. onCreate applies the saved night mode, builds the HomeStore,
 * starts the wear host and wires callbacks from the store and the push receiver. A process
 * lifecycle observer flips isAppInBackground, updates the store's background lockcard mode and
 * shows or dismisses the capsule. postCurrentCapsuleState and broadcastPeerStateToWear read the
 * store's current cards and rows each time they run, so they always reflect the latest refresh.
 */
package ai.belnenix.app

import ai.belnenix.core.design.BelnenixAppearance
import ai.belnenix.core.design.BelnenixAppearanceMode
import ai.belnenix.core.nativebridge.BelnenixCryptoBridge
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.pushcapsule.LiveCapsuleManager
import ai.belnenix.core.pushcapsule.NotificationPayloadFormatter
import ai.belnenix.core.pushcapsule.ZeroPlaintextPushReceiver
import ai.belnenix.core.store.CardView
import ai.belnenix.core.store.HomeStore
import ai.belnenix.core.store.SessionRow
import ai.belnenix.core.store.WearCompanionHost
import ai.belnenix.core.store.vendorDisplayName

import android.app.Application
import android.content.Intent

import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

class BelnenixApplication : Application() {

    /**
     * SupervisorJob keeps one failed daemon refresh from cancelling the scope, so later wake-sync
     * requests can still launch.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Assigned once in onCreate; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var store: HomeStore
        private set
    private var wearHost: WearCompanionHost? = null
    /**
     * Written only by the lifecycle observer below and read by the wearable-state callback, all on
     * the main thread.
     */
    private var isAppInBackground: Boolean = false

    override fun onCreate() {
        super.onCreate()
        // Published first so code reached from the steps below can already use the companion
        // instance.
        instance = this

        // Initialise appearance preference first so the correct
        // AppCompatDelegate night mode is applied before any Activity
        // is created.
        BelnenixAppearance.init(applicationContext)
        // Each appearance mode maps to exactly one AppCompat night mode, and the when has no else
        // branch.
        AppCompatDelegate.setDefaultNightMode(
            when (BelnenixAppearance.preference) {
                BelnenixAppearanceMode.SYSTEM -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                BelnenixAppearanceMode.LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
                BelnenixAppearanceMode.DARK -> AppCompatDelegate.MODE_NIGHT_YES
            },
        )

        // Must come before the wear host and the callbacks below, which all use the store.
        store = HomeStore(applicationContext)
        LiveCapsuleManager.ensureChannels(this)
        wearHost = WearCompanionHost(
            context = applicationContext,
            store = store,
        ).also { host ->
            // Start failures are ignored; the app works without the wear companion.
            runCatching { host.start(false) }
        }

        // Wear always gets the new state, but the capsule is reposted only in the background,
        // because onStart dismisses it while the app is visible.
        store.setOnWearableStateChanged { card, session ->
            broadcastPeerStateToWear()
            if (isAppInBackground) {
                postCurrentCapsuleState(card, session)
            }
        }

        ZeroPlaintextPushReceiver.setOnWakeSyncRequested {
            // The refresh is launched on appScope, so the push callback returns at once.
            appScope.launch {
                store.refreshNowFromDaemon()
            }
        }

        // Only the UnifiedPush URL is passed to the transport when the endpoint changes.
        ZeroPlaintextPushReceiver.setOnUnifiedPushEndpointChanged { endpoint ->
            store.transport.updatePushEndpoints(unifiedPushUrl = endpoint)
        }

        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                isAppInBackground = false
                // Leaves lockcard mode and removes the capsule, since the app itself now shows the
                // state.
                store.updateBackgroundLockcardMode(active = false)
                LiveCapsuleManager.dismissCapsule(this@BelnenixApplication)
                broadcastPeerStateToWear()
            }

            override fun onStop(owner: LifecycleOwner) {
                isAppInBackground = true
                // The first card takes priority, and the first running row is the fallback, e.g.
                // no cards and a running row "r1" gives cardId "r1".
                val topCard = store.cards.firstOrNull()
                val runningRow = store.rows.firstOrNull { it.isRunning }
                store.updateBackgroundLockcardMode(
                    active = true,
                    cardId = topCard?.sessionId ?: runningRow?.id,
                )
                postCurrentCapsuleState(topCard, runningRow)
                broadcastPeerStateToWear()
            }
        })
    }

    /**
     * Picks one capsule: a pending card first, then a running session, and dismisses the capsule
     * when there is neither.
     */
    private fun postCurrentCapsuleState(topCard: CardView?, runningRow: SessionRow?) {
        if (topCard != null) {
            val sessionTitle = store.rows
                .firstOrNull { it.id == topCard.sessionId }
                ?.title
                ?.trim()
                ?.ifEmpty { null }

            // A failed encode or a non-object result, which makes the cast throw inside
            // runCatching, yields null and selects the hand-built state below.
            val cardJson = runCatching {
                BelnenixCryptoBridge.json.encodeToJsonElement(CardView.serializer(), topCard) as JsonObject
            }.getOrNull()

            val state = if (cardJson != null) {
                NotificationPayloadFormatter.formatCardJson(
                    json = cardJson,
                    sessionTitle = sessionTitle,
                )
            } else {
                LiveCapsuleManager.CapsuleState(
                    mode = "card",
                    title = sessionTitle ?: topCard.place.name ?: "Belnenix",
                    subtitle = if (topCard.isHighRisk) {
                        localizedText("High Risk", "高风险待确认")
                    } else {
                        localizedText("Needs You", "等你拍板")
                    },
                    shortChip = if (topCard.isHighRisk) {
                        localizedText("High Risk", "高风险待确认")
                    } else {
                        localizedText("Needs You", "等你拍板")
                    },
                    bigText = topCard.impact ?: topCard.commandText
                        ?: localizedText("An action needs your decision", "有一项操作等你拍板"),
                    vendor = topCard.vendor,
                    highRisk = topCard.isHighRisk,
                    sessionId = topCard.sessionId,
                    cardId = topCard.id,
                )
            }
            LiveCapsuleManager.postCapsule(this, state)
        } else if (runningRow != null) {
            // A blank place name trims to empty, so the line is just the vendor name rather than
            // "Vendor · ".
            val placeName = runningRow.place.name.orEmpty().trim()
            val vendorName = vendorDisplayName(runningRow.vendor)
            val locationLine = if (placeName.isNotEmpty()) "$vendorName · $placeName" else vendorName
            LiveCapsuleManager.postCapsule(
                this,
                LiveCapsuleManager.CapsuleState(
                    mode = "running",
                    title = runningRow.displayTitle(),
                    subtitle = locationLine,
                    shortChip = localizedText("Running", "进行中"),
                    bigText = runningRow.said?.text
                        ?.lineSequence()
                        ?.firstOrNull { it.isNotBlank() }
                        ?: localizedText("Working on this task", "正在推进本轮任务"),
                    vendor = runningRow.vendor,
                    botColor = runningRow.bot?.color,
                    sessionId = runningRow.id,
                ),
            )
        } else {
            LiveCapsuleManager.dismissCapsule(this)
        }
    }

    private fun broadcastPeerStateToWear() {
        // Nothing is sent until the store has a persisted peer state.
        val peerState = store.currentPersistedPeerState() ?: return
        val cardCount = store.cards.size
        // The headline counts pending cards, e.g. three cards give "3 need your decision", and
        // zero gives "Idle".
        val headline = if (cardCount > 0) {
            localizedText("$cardCount need your decision", "有 $cardCount 件等你拍板")
        } else {
            localizedText("Idle", "此刻平静")
        }
        // setPackage and the permission on sendBroadcast limit delivery to the wear package
        // holding that permission.
        val intent = Intent("ai.belnenix.wear.ACTION_PEER_SYNC").apply {
            setPackage("ai.belnenix.wear")
            putExtra(
                "peer_state_json",
                BelnenixCryptoBridge.json.encodeToString(HomeStore.PersistedPeerState.serializer(), peerState),
            )
            putExtra("headline", headline)
        }
        sendBroadcast(intent, "ai.belnenix.permission.WEAR_SYNC")
    }

    companion object {
        /**
         * Volatile makes the assignment in onCreate visible to reads on other threads.
         */
        @Volatile
        lateinit var instance: BelnenixApplication
            private set
    }
}
