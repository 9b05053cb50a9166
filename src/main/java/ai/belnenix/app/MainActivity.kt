/*
 * Hosts the Compose UI and turns incoming intents and window drags into store calls or one-shot UI
 * state. onCreate sets up the system bars and handles the launch intent on a fresh creation. It
 * then attaches a drop listener to the decor view and sets the content, whose screen follows the
 * store's boot mode. onNewIntent sends later intents through the same handler, and the two
 * requested-target fields pass values to RootScreen until its callbacks clear them. The content,
 * the intent handler and the drop listener all show dialogs through one shared overlay controller.
 */
package ai.belnenix.app

import ai.belnenix.app.ui.PairScreen
import ai.belnenix.app.ui.RootScreen
import ai.belnenix.core.design.OverlayController
import ai.belnenix.core.design.BelnenixAppearance
import ai.belnenix.core.design.BelnenixOverlayHost
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.HomeStore
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat

/**
 * 主 Activity —— **仅宿主**（纯 Compose）。
 *
 * App 流程由 [HomeStore] 驱动：未配对/配对中进 PairScreen，单机/演示/已配对进 RootScreen。本类还承载：
 *  - OAuth 回调（`com.googleusercontent.apps.*` / `belnenix://auth/…`）路由到 `store.account`；
 *  - 跨窗口拖拽（接收端 drop target）汇聚链接/文本。
 *
 * 交互层（确认框等）走 [OverlayController]。
 */
class MainActivity : AppCompatActivity() {

    // [BelnenixOverlayHost] 渲染的交互层入口。
    private val overlayController = OverlayController()

    // 从 intent extras / 深链带入的目标 sessionId 与 Tab 名。不持久化——RootScreen 消费后经回调清空。
    private var requestedDeepSessionId by mutableStateOf<String?>(null)
    /**
     * Both fields are Compose snapshot state, so a value set from onNewIntent after setContent
     * reaches RootScreen by recomposition. A newer intent overwrites a value RootScreen has not
     * yet consumed.
     */
    private var requestedTabName by mutableStateOf<String?>(null)

    // POST_NOTIFICATIONS 运行时权限（API 33+）。bootMode 进入 PAIRED_LIVE / SOLO_PHONE 时请求；拒绝不阻断。
    private val notifPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* grant result — no-op */ }

    /**
     * The start-up styles here are system-driven auto styles; once the in-app appearance is
     * resolved, the effect inside setContent calls enableEdgeToEdge again and replaces them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // edge-to-edge：状态栏/导航栏透明，明暗 auto 跟随系统。
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)
        // Stops the platform from drawing a contrast scrim behind the navigation bar, which would
        // cover the transparent style set above.
        window.isNavigationBarContrastEnforced = false
        // 消费启动 intent 携带的 extras / 深链。
        // Only on a first creation: one recreated after rotation has handled its intent already.
        if (savedInstanceState == null) handleIncomingIntent(intent)

        // 自定义 Application 类持有的 [HomeStore] 实例。
        val store = (application as BelnenixApplication).store

        // 装饰 View 挂跨窗口拖入的 drop target。
        installMagicPortalAndMultiWindowDropTarget(store)

        setContent {
            // App 内外观解析：以系统明暗为输入，由 BelnenixAppearance 决定最终明暗。
            val darkAppearance = BelnenixAppearance.resolveDark(isSystemInDarkTheme())
            // 外观变化时同步状态栏/导航栏明暗。
            LaunchedEffect(darkAppearance) {
                // The icon colors here follow the resolved in-app appearance rather than the
                // system setting, so a dark app theme on a light system still gets light bar
                // icons.
                enableEdgeToEdge(
                    statusBarStyle = if (darkAppearance) SystemBarStyle.dark(Color.TRANSPARENT) else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
                    navigationBarStyle = if (darkAppearance) SystemBarStyle.dark(Color.TRANSPARENT) else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
                )
            }
            // bootMode 到达 PAIRED_LIVE 或 SOLO_PHONE 时请求通知权限。
            val bootMode = store.bootMode
            // Keyed on the mode, so it reruns on every change; each entry into either mode calls
            // the request again, and that call returns without prompting when the permission is
            // already granted.
            LaunchedEffect(bootMode) {
                if (store.bootMode == HomeStore.BootMode.PAIRED_LIVE || store.bootMode == HomeStore.BootMode.SOLO_PHONE) {
                    requestNotificationPermissionIfNeeded()
                }
            }

            // overlay host 包住 bootMode 的两个分支。
            BelnenixTheme(darkTheme = darkAppearance) {
                BelnenixOverlayHost(overlayController) {
                    // Both branches sit inside the same overlay host, so a dialog opened while
                    // pairing and one opened from an intent or a drop render in the same layer.
                    when (store.bootMode) {
                        HomeStore.BootMode.UNPAIRED,
                        HomeStore.BootMode.PAIRING_PENDING,
                        -> PairScreen(store, overlayController)
                        // Passing the values and their reset callbacks together means RootScreen
                        // acts on each request once and then sets the field back to null.
                        HomeStore.BootMode.SOLO_PHONE,
                        HomeStore.BootMode.DEMO,
                        HomeStore.BootMode.PAIRED_LIVE -> RootScreen(
                            store = store,
                            overlay = overlayController,
                            activity = this@MainActivity,
                            deepLinkedSessionId = requestedDeepSessionId,
                            onDeepLinkConsumed = { requestedDeepSessionId = null },
                            requestedTabName = requestedTabName,
                            onRequestedTabConsumed = { requestedTabName = null },
                        )
                    }
                }
            }
        }
    }

    /**
     * 再次投递到已存在 Activity。缓存新 intent，并处理深链 extras。
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's stored intent so later reads of `intent` see this delivery
        // rather than the launch intent.
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    /**
     * 消费 intent extras 与深链（一次性，不持久化）。
     *
     * - `reset_pair=1` → 回配对页，其余不再处理；`demo=1` → 进演示。
     * - `tab` / `session` extras → 一次性写入 [requestedTabName] / [requestedDeepSessionId]，由 RootScreen 消费。
     * - `belnenix://pair…` → 弹确认框，确认后 [HomeStore.pairWithUrl]；`belnenix://open?session=<id>` → 跳对应会话。
     * - OAuth 回调（反向 Client ID scheme 或 `belnenix://auth…`）→ `store.account.handleOAuthRedirect`。
     */
    private fun handleIncomingIntent(intent: Intent?) {
        if (intent == null) return
        val store = (application as BelnenixApplication).store
        if (intent.getStringExtra("reset_pair") == "1") {
            store.exitToPairScreen()
            return
        }
        // Does not return, so a `tab` or `session` extra in the same intent still applies after
        // demo mode is entered.
        if (intent.getStringExtra("demo") == "1") store.enterDemoMode()
        // Blank or missing values leave any earlier unconsumed request untouched instead of
        // clearing it.
        intent.getStringExtra("tab")?.takeIf { it.isNotBlank() }?.let { requestedTabName = it }
        val sid = intent.getStringExtra("session")
        if (!sid.isNullOrBlank()) requestedDeepSessionId = sid
        // Extras have already been applied at this point, so an intent without data or without a
        // scheme still delivers its tab and session.
        val uri = intent.data ?: return
        val sch = uri.scheme ?: return
        // 反向 Client ID scheme 的 auth 回调 → store.account。
        if (sch.startsWith("com.googleusercontent.apps.")) { store.account.handleOAuthRedirect(uri); return }
        // Any other scheme, and any `belnenix` host other than pair, auth or open, falls through
        // with no effect.
        if (sch != "belnenix") return
        when (uri.host) {
            "pair" -> {
                // 扫码直开 belnenix://pair 链接 → 用户确认后配对
                val pairUrl = uri.toString()
                // Only the dialog text is cut to 120 characters; the confirm action passes the
                // full link to pairWithUrl.
                overlayController.showConfirm(
                    localizedText("Pair with this link?", "通过此链接配对？"),
                    pairUrl.take(120),
                    localizedText("Pair", "配对"),
                    onConfirm = { store.pairWithUrl(pairUrl) },
                )
            }
            "auth" -> store.account.handleOAuthRedirect(uri)  // 自定义 scheme 登录回调 → store.account
            "open" -> uri.getQueryParameter("session")?.takeIf { it.isNotBlank() }
                ?.let { requestedDeepSessionId = it }  // 直开指定会话
        }
    }

    // ── 多窗口 drop target ───────────────────────────────────────────
    // 其他 App 窗口拖入文本/链接 → 汇聚为一条共享内容（submitSharedClip），并弹确认框反馈。
    @Suppress("LongMethod")
    private fun installMagicPortalAndMultiWindowDropTarget(store: HomeStore) {
        val listener = android.view.View.OnDragListener { _, event ->
            when (event.action) {
                // Returning true here is what makes the decor view receive the later events,
                // including the drop; drags without a description are refused.
                android.view.DragEvent.ACTION_DRAG_STARTED -> {
                    // 声明接受：带 clipDescription 的拖拽。
                    event.clipDescription != null
                }
                android.view.DragEvent.ACTION_DROP -> {
                    // requestDragAndDropPermissions 可能抛异常 → 吞掉，无权限时照常尝试读取。
                    val perms: android.view.DragAndDropPermissions? = runCatching {
                        // These permissions are what let the content resolver read content URIs
                        // from another app's drag; they are released in the finally block.
                        requestDragAndDropPermissions(event)
                    }.getOrNull()
                    try {
                        // Returning false from inside the try still runs the finally block, so any
                        // granted permissions are released.
                        val clip = event.clipData ?: return@OnDragListener false
                        val parts = mutableListOf<String>()
                        var link: String? = null
                        for (i in 0 until clip.itemCount) {
                            val item = clip.getItemAt(i) ?: continue
                            // coerceToText 取该项的文本表示
                            val t = item.coerceToText(this@MainActivity)?.toString()?.trim()
                            if (!t.isNullOrEmpty()) {
                                parts += t
                                // Only the first trimmed text starting with an http or https
                                // prefix becomes the link; the prefix check is case-sensitive.
                                if (link == null && (t.startsWith("https://") || t.startsWith("http://"))) link = t
                            }
                            // 尚无文本时，以项的 URI 兜底。
                            val u = item.uri?.toString()
                            // A URI is added only while parts is still empty, so at most one URI
                            // is kept, and only if it comes before every item with text.
                            if (!u.isNullOrEmpty() && parts.isEmpty()) parts += u
                        }
                        // Returning false tells the drag framework that the drop was not consumed.
                        if (parts.isEmpty()) return@OnDragListener false // 无可用内容 → 不消费
                        val content = parts.joinToString("\n")
                        store.submitSharedClip(
                            title = localizedText("Shared content", "跨窗拖入内容"),
                            content = content,
                            linkUrl = link,
                            imageAttachments = emptyList(),
                            targetIgnoreId = "primary",
                            onCompleted = null,
                        )
                        // 汇聚后弹确认框（"已收进 Belnenix" + 内容预览）。
                        overlayController.showConfirm(
                            localizedText("Saved to Belnenix", "已收进 Belnenix"),
                            content.take(120),
                            localizedText("OK", "好的"),
                            onConfirm = {},
                        )
                        // Reports the drop as handled once the clip has been submitted and the
                        // dialog queued.
                        true
                    } finally {
                        perms?.release()
                    }
                }
                else -> true // 其余事件（enter/location/exit/ended）一律接受
            }
        }
        // Set on the decor view, so drops anywhere in the window reach this listener; it replaces
        // any listener already set there.
        window.decorView.setOnDragListener(listener)
    }

    // ── POST_NOTIFICATIONS 运行时权限 ─────────────────────────────
    private fun requestNotificationPermissionIfNeeded() {
        // Below API 33 this permission is not requested at runtime, so there is nothing to ask
        // for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // The launcher's callback ignores the result, so a denial changes nothing in the app's
            // flow.
            notifPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
