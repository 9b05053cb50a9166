package ai.belnenix.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One session in a session index. Carries only what an index row needs.
 *
 * `where` on the wire is [place]; its `root` (falling back to its `name`)
 * keys the section a row is listed under.
 */
@Serializable
data class SessionRow(
    val id: String,
    val v: Long = 1,
    val vendor: String = "claude",
    val title: String? = null,
    @SerialName("where") val place: PlaceInfo = PlaceInfo(),
    val status: RowStatus = RowStatus(),
    val said: SaidInfo? = null,
    @SerialName("last_at") val lastAt: String? = null,
    @SerialName("last_step") val lastStep: JsonElement? = null,
    val children: List<JsonElement> = emptyList(),
    val queued: Int = 0,
    @SerialName("queue_paused") val queuePaused: Boolean = false,
    @SerialName("say_blocked") val sayBlocked: String? = null,
    val stop: JsonElement? = null,
    @SerialName("handed_back") val handedBack: HandedBackInfo? = null,
    val facts: TurnFactsInfo? = null,
    val looked: LookedInfo? = null,
    val terminal: String? = null,
    val review: JsonElement? = null,
    @SerialName("head_v") val headV: Long? = null,
    val model: String? = null,
    @SerialName("model_state") val modelState: ModelStateView? = null,
    val activity: JsonElement? = null,
    val controls: ControlsInfo? = null,
    val bot: BotRefInfo? = null,
    val web: WebRefInfo? = null,
    val shift: JsonElement? = null,
    @SerialName("delegated_by") val delegatedBy: String? = null,
    val collaborators: List<CollaboratorInfo> = emptyList(),
    val pinned: Boolean = false,
    @SerialName("auto_allow") val autoAllow: Boolean = false,
    @SerialName("soul_id") val soulId: String? = null,
    @SerialName("side_of") val sideOf: String? = null,
    @SerialName("parent_session") val parentSession: String? = null,
    @SerialName("parent_turn") val parentTurn: String? = null,
    @SerialName("parent_via") val parentVia: String? = null,
) {
    /** Derived from status.state. */
    val isRunning: Boolean get() = status.state == "running"

    /** Interruptible unless controls are present without an interrupt control. */
    val canInterrupt: Boolean
        get() = controls == null || controls.interrupt != null

    /** Derived from status.state. */
    val isWaitingCard: Boolean get() = status.state == "waiting"

    /** A handback that nothing has read yet, while the session is not running. */
    val isHandedBackUnread: Boolean
        get() = handedBack?.let { !it.read && !isRunning } == true

    /** A Bot vendor, or any row carrying a bot reference. */
    val isBot: Boolean
        get() = vendor == "grokbot" ||
            vendor == "dots" ||
            vendor == "muse" ||
            bot != null

    /** Resident partner: never a ":sub:" session; ledger bots are excluded. */
    val isResidentPartner: Boolean
        get() = !id.contains(":sub:") && (
            vendor == "grokbot" ||
            vendor == "muse" ||
            vendor == "dots" ||
            vendor == "openclaw" ||
            vendor == "hermes" ||
            id.startsWith("rv-soul-") ||
            id.startsWith("bot-") ||
                (bot != null && bot.role != "ledger")
            )

    /** Title, else the place name, else the vendor's display name. */
    fun displayTitle(): String {
        val t = title
        // A blank title falls through to the place name; a kept value is trimmed, so "  Fix  "
        // shows as "Fix".
        if (!t.isNullOrBlank()) return t.trim()
        val n = place.name
        if (!n.isNullOrBlank()) return n.trim()
        return vendorDisplayName(vendor)
    }

    /** Bots share one section; others key by root, then name, then cloud/nowhere. */
    fun sectionKey(): String {
        // Bots are checked before any place field, so a bot row always lists under "grokbot", even
        // when its place has a root or name.
        if (isBot) return "grokbot"
        // An empty root counts as absent, but a whitespace-only root is kept as the key, unlike
        // the blank checks in displayTitle.
        val r = place.root?.takeIf { it.isNotEmpty() }
        if (r != null) return r
        val n = place.name?.takeIf { it.isNotEmpty() }
        if (n != null) return n
        // The cloud flag only decides the last fallback; a cloud row with a root or name keys by
        // that instead.
        return if (place.cloud) "cloud" else "nowhere"
    }

    /** Sort tier, lowest first. */
    fun atHandTier(): Int = when {
        // The first matching branch wins, so a pinned waiting row sorts at 0 and a pinned running
        // row at 1.
        isWaitingCard  -> 0   // waiting
        pinned         -> 1   // pinned
        // This never overlaps tier 3, because an unread handback only counts while the session is
        // not running.
        isHandedBackUnread -> 2   // handed back, unread
        isRunning       -> 3   // running
        else            -> 4   // everything else
    }
}

/** Function forms of [SessionRow.isHandedBackUnread] and [SessionRow.isWaitingCard], as the at-hand list calls them. */
fun SessionRow.isHandedBackUnread(): Boolean = isHandedBackUnread
fun SessionRow.isWaitingCard(): Boolean = isWaitingCard
