/*
 * Holds the app's state as Compose state and decides whether each action goes to the paired daemon
 * or is handled on the phone. At construction the identity is loaded from vault seeds, and the
 * init block restores the mode: a stored peer starts the link; otherwise a stored solo or demo
 * mode is re-entered. Most user actions change local state first and then send a signed write
 * through daemonWrite, which sends nothing unless the store is linked to a peer. Daemon pushes and
 * ask replies are decoded with BelnenixCryptoBridge.json and merged into the lists.
 */
package ai.belnenix.core.store

import ai.belnenix.core.nativebridge.BelnenixCryptoBridge
import ai.belnenix.core.nativebridge.NativeIdentity
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.pushcapsule.LiveCapsuleManager

import android.content.Context
import android.os.Build

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.util.Base64

/**
 * The store the whole app reads: boot mode and identity, the paired daemon link, sessions, cards,
 * streams, matters, the projection, stats and the account.
 *
 * Paired, actions go to the daemon through [transport] (asks and signed writes); in demo they change
 * the local state seeded from [DemoSeed]; in solo a message gets its reply from the offline turn.
 *
 * Push frames from the daemon ([handlePushFrame]): `now` (a [NowReplyWire]), `rows` (a
 * [RowsPushWire]), `cards` `{cards}`, `card` `{card}`, `card_gone` `{id}`, `tail` `{session, tail}`,
 * `blocks` `{session, blocks:[{id, items}]}`, `lease` `{agent, apps}` or `{}`, `pointer`
 * `{session, text}` and `wake`.
 */
class HomeStore(private val context: Context?) {

    /**
     * Init picks PAIRED_LIVE when a peer is stored, or SOLO_PHONE or DEMO from the stored mode,
     * and otherwise stays UNPAIRED; PAIRING_PENDING is set only while pairWithUrl runs.
     */
    enum class BootMode { UNPAIRED, PAIRING_PENDING, SOLO_PHONE, DEMO, PAIRED_LIVE }

    /** The paired daemon, kept in the vault under `paired_peer_v1` and handed to a watch. */
    @Serializable
    data class PersistedPeerState(
        val daemonId: String,
        val daemonName: String,
        val daemonEdB64: String,
        val daemonXB64: String,
        val relayUrl: String,
        val homeId: String,
        val homeName: String? = null,
        val lanEndpoints: List<String> = emptyList(),
    )

    /** A file fetched from the daemon for the viewer. */
    data class RemoteFileOpened(
        val title: String,
        val path: String,
        val text: String,
        val isMarkdown: Boolean,
        val images: List<StreamImageRef> = emptyList(),
    )

    /** An agent's lease on this phone through the Hand companion. */
    data class PhoneLease(val agent: String, val apps: List<String>)

    data class OwnerProfile(val faceEnabled: Boolean = false)

    val hasAndroidContext: Boolean get() = context != null

    /**
     * Without a Context the vault lives in memory, so seeds, peer, mode and API keys last only as
     * long as this store.
     */
    private val vault: SecretVault = context?.let { AndroidKeystoreVault(it) } ?: MemorySecretVault()

    /** Main-thread scope: Compose state is written here. */
    internal val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Set only when the solo home is first created in startSoloOnPhone.
     */
    var recoveryMnemonic by mutableStateOf<String?>(null)
        private set

    /**
     * Declared before the init block, so the identity exists before startLink hands it to the
     * transport.
     */
    val identity: NativeIdentity = loadOrCreateIdentity()

    var bootMode by mutableStateOf(BootMode.UNPAIRED)
        private set
    /**
     * The fingerprint and approver name are shown while the owner approves on the computer; both
     * are cleared whatever the pairing outcome.
     */
    var pendingPairFingerprint by mutableStateOf<String?>(null)
        private set
    var pendingPairApprover by mutableStateOf<String?>(null)
        private set
    var pairStatusBanner by mutableStateOf<String?>(null)
        private set

    /**
     * Null unless paired; daemonWrite, the asks and answerCard return early without it.
     */
    private var peer: PersistedPeerState? = null
    private var pairJob: Job? = null

    /**
     * Private mutable backing states with internal setters; the public getters are read-only.
     */
    private val _peerOnline = mutableStateOf(false)
    val peerOnline: Boolean get() = _peerOnline.value
    private val _peerViaLan = mutableStateOf(false)
    val peerViaLan: Boolean get() = _peerViaLan.value
    var activeMachineId by mutableStateOf<String?>(null)

    val machines = mutableStateListOf<MachineInfo>()
    val rows = mutableStateListOf<SessionRow>()
    val cards = mutableStateListOf<CardView>()
    val streams = mutableStateMapOf<String, SessionStreamState>()
    val matters = mutableStateListOf<MatterCanvasState>()
    val computeSources = mutableStateListOf<ComputeSourceConfig>()
    /** Drafts given back to a session's composer (a failed turn's text), by session id. */
    val restoredDrafts = mutableStateMapOf<String, String>()
    /**
     * Sessions hidden from the at-hand list on this phone only; nothing is sent to the daemon, and
     * clearSessionState forgets them.
     */
    private val dismissedAtHand = mutableStateListOf<String>()

    var projection by mutableStateOf(ProjectionViewData.empty())
        private set
    var profile by mutableStateOf(OwnerProfile())
        private set
    var manualAway by mutableStateOf(false)
        private set
    var statsReport by mutableStateOf(StatsViewData())
        private set
    var statsLoading by mutableStateOf(false)
        private set
    var pointerBanner by mutableStateOf<Pair<String, String>?>(null)
        private set
    var activePhoneLease by mutableStateOf<PhoneLease?>(null)
        private set

    internal var faceKeyRegisteredForPeer: String? = null
    /** The Hand companion, bound once and kept. */
    private val hand = HandCompanionClient(context)
    private var onWearableStateChanged: ((CardView?, SessionRow?) -> Unit)? = null
    /**
     * One counter for every local id prefix (local-, offline-, local-session-, local-q-, routine-,
     * matter-), so ids are unique within this store's life; it restarts at 0 with each new store.
     */
    private var localSeq = 0

    /**
     * Both callbacks relaunch on serviceScope before touching the store, so the state they change
     * is written from the main-thread scope.
     */
    val transport: WireTransport = WireTransport(
        context,
        onPushFrame = { from, verb, body -> serviceScope.launch { pushTransportFrame(from, verb, body) } },
        onPeerPresence = { id, online, _ ->
            serviceScope.launch {
                // The LAN flag is read from the transport's link state when the event is handled,
                // not from the event's own arguments.
                onPeerTransportChanged(serviceScope, id, online, transport.linkState.value == WireTransport.LinkState.CONNECTED_LAN)
            }
        },
    )

    /**
     * The providers are lambdas, read when the account needs them, so they reflect the peer and
     * home after pairing or solo setup.
     */
    val account: AccountManager = AccountManager(
        vault = vault,
        identityProvider = { identity },
        homeIdProvider = { homeId },
        homeLabelProvider = { peer?.homeName ?: peer?.daemonName },
        scope = serviceScope,
    )

    /**
     * The paired peer's home wins; otherwise the stored solo home; null when neither exists.
     */
    private val homeId: String? get() = peer?.homeId ?: vault.get(KEY_SOLO_HOME)

    init {
        // Stored peer JSON that fails to decode becomes null and the phone starts unpaired.
        peer = vault.get(KEY_PEER)?.let { runCatching { BelnenixCryptoBridge.json.decodeFromString(PersistedPeerState.serializer(), it) }.getOrNull() }
        when {
            peer != null -> startLink()
            vault.get(KEY_MODE) == BootMode.SOLO_PHONE.name -> enterSolo()
            vault.get(KEY_MODE) == BootMode.DEMO.name -> enterDemoMode()
        }
    }

    private fun loadOrCreateIdentity(): NativeIdentity {
        val ed = vault.get(KEY_ED_SEED)
        val x = vault.get(KEY_X_SEED)
        // The stored seeds are reused only when both are present and the bridge accepts them;
        // otherwise a new identity is made and its seeds overwrite the old ones.
        if (ed != null && x != null) {
            BelnenixCryptoBridge.identityFromSeeds(ed, x).getOrNull()?.let { return it }
        }
        // getOrThrow lets a generation failure escape, so the store is not constructed.
        val fresh = BelnenixCryptoBridge.generateIdentity().getOrThrow()
        vault.put(KEY_ED_SEED, fresh.edSeedB64)
        vault.put(KEY_X_SEED, fresh.xSeedB64)
        return fresh
    }

    /**
     * Falls back to "Android" when the model name is missing or blank.
     */
    private val deviceName: String get() = Build.MODEL?.takeIf { it.isNotBlank() } ?: "Android"

    // ── Pairing and modes ───────────────────────────────────────────

    fun currentPersistedPeerState(): PersistedPeerState? = peer

    /** Parses the link, refuses an expired or foreign one, and pairs while the owner approves. */
    fun pairWithUrl(url: String) {
        // The link is checked for validity, then expiry, then version; each failure sets a banner
        // and returns without changing the mode.
        val invite = BelnenixCryptoBridge.parsePairUrl(url.trim()).getOrElse {
            pairStatusBanner = localizedText("This pairing link is not valid: ", "配对链接无效：") + (it.message ?: "")
            return
        }
        if (invite.expired) {
            pairStatusBanner = localizedText("This pairing link has expired. Make a new one on your computer.", "配对链接已过期，请在电脑上重新生成")
            return
        }
        if (!invite.speaksOurVersion) {
            pairStatusBanner = localizedText("Update Belnenix: this link needs another version.", "版本不一致，请先更新 Belnenix")
            return
        }
        // Cancels any earlier attempt, so only one pairing runs at a time.
        pairJob?.cancel()
        pairStatusBanner = null
        bootMode = BootMode.PAIRING_PENDING
        pairJob = serviceScope.launch {
            // After 45 s withTimeoutOrNull gives null, which falls to the else branch below with
            // the timeout text.
            val outcome = withTimeoutOrNull(PAIR_TIMEOUT_MS) {
                // The fingerprint callback relaunches on serviceScope so the pending fields are
                // written there.
                transport.connectAndPair(identity, invite, deviceName) { fingerprint, approver ->
                    serviceScope.launch {
                        pendingPairFingerprint = fingerprint
                        pendingPairApprover = approver
                    }
                }
            }
            pendingPairFingerprint = null
            pendingPairApprover = null
            // A failed Result also lands in the else branch; its message is shown, and a failure
            // without one shows the timeout text.
            when (val result = outcome?.getOrNull()) {
                is WireTransport.PairOutcome.Admitted -> {
                    // A freshly paired peer starts with no LAN endpoints; lanEndpoints keeps its
                    // default.
                    val state = PersistedPeerState(
                        daemonId = invite.daemonId,
                        daemonName = result.daemonName,
                        daemonEdB64 = invite.daemonEdB64,
                        daemonXB64 = invite.daemonXB64,
                        relayUrl = invite.relay,
                        homeId = result.homeId,
                        homeName = result.homeName,
                    )
                    adoptCompanionPeerState(state)
                }
                is WireTransport.PairOutcome.Denied -> {
                    bootMode = BootMode.UNPAIRED
                    pairStatusBanner = localizedText("Your computer declined this phone (${result.code}).", "电脑拒绝了这台手机（${result.code}）")
                }
                else -> {
                    bootMode = BootMode.UNPAIRED
                    pairStatusBanner = outcome?.exceptionOrNull()?.message
                        ?: localizedText("Pairing timed out. Try again.", "配对超时，请重试")
                }
            }
        }
    }

    /** Takes a peer state (from pairing or from the phone, on a watch), keeps it and links up. */
    fun adoptCompanionPeerState(state: PersistedPeerState) {
        // The peer is persisted first, and the stored mode is removed so a solo or demo mode is
        // not re-entered on next start.
        vault.put(KEY_PEER, BelnenixCryptoBridge.json.encodeToString(PersistedPeerState.serializer(), state))
        vault.remove(KEY_MODE)
        peer = state
        // State is cleared before startLink, which re-adds the daemon as the first machine.
        clearSessionState()
        startLink()
    }

    private fun startLink() {
        val p = peer ?: return
        bootMode = BootMode.PAIRED_LIVE
        activeMachineId = p.daemonId
        // The daemon is added to machines only when no entry with its id exists.
        if (machines.none { it.id == p.daemonId }) machines.add(MachineInfo(id = p.daemonId, name = p.daemonName))
        // The transport gets this single daemon as its only target.
        transport.start(identity, p.relayUrl, listOf(WireTransport.PeerTarget(p.daemonId, p.daemonName, p.daemonEdB64, p.daemonXB64, p.lanEndpoints)))
    }

    /** Cancels a pending request, forgets the peer and every mode, and goes back to pairing. */
    fun exitToPairScreen() {
        // The pending job is cancelled before the transport closes, so a pairing in flight cannot
        // adopt a peer after the exit.
        pairJob?.cancel()
        pairJob = null
        transport.close()
        vault.remove(KEY_PEER)
        vault.remove(KEY_MODE)
        peer = null
        pendingPairFingerprint = null
        pendingPairApprover = null
        _peerOnline.value = false
        _peerViaLan.value = false
        activeMachineId = null
        clearSessionState()
        bootMode = BootMode.UNPAIRED
    }

    private fun clearSessionState() {
        // Clears the session data but leaves bootMode, peer, manualAway, profile and statsLoading
        // untouched.
        machines.clear(); rows.clear(); cards.clear(); streams.clear(); matters.clear()
        computeSources.clear(); dismissedAtHand.clear(); restoredDrafts.clear()
        projection = ProjectionViewData.empty()
        statsReport = StatsViewData()
        pointerBanner = null
        activePhoneLease = null
    }

    /**
     * Demo keeps any stored peer; since init checks the peer first, demo comes back on the next
     * start only when no peer is stored.
     */
    fun enterDemoMode() {
        pairJob?.cancel()
        clearSessionState()
        machines.addAll(DemoSeed.machines())
        rows.addAll(DemoSeed.rows())
        cards.addAll(DemoSeed.cards())
        streams.putAll(DemoSeed.streams())
        matters.addAll(DemoSeed.matters())
        projection = DemoSeed.projection()
        computeSources.addAll(DemoSeed.computeSources())
        statsReport = DemoSeed.stats()
        activeMachineId = machines.firstOrNull()?.id
        // Demo reports the link as online so the screens show live content.
        _peerOnline.value = true
        vault.put(KEY_MODE, BootMode.DEMO.name)
        bootMode = BootMode.DEMO
        notifyWearable()
    }

    /** Makes this phone the home: a genesis record signed by this device, and no computer. */
    fun startSoloOnPhone() {
        // The genesis record is made once; later calls reuse the stored home id and leave
        // recoveryMnemonic alone.
        if (vault.get(KEY_SOLO_HOME) == null) {
            val genesis = BelnenixCryptoBridge.signGenesisHome(identity, deviceName).getOrElse {
                pairStatusBanner = it.message
                return
            }
            // Uses the record's home_id, or the device id when the record has none.
            val id = genesis["home_id"]?.jsonPrimitive?.contentOrNull ?: identity.deviceId
            vault.put(KEY_SOLO_HOME, id)
            recoveryMnemonic = "${identity.fingerprint}\n${identity.deviceId}"
        }
        vault.put(KEY_MODE, BootMode.SOLO_PHONE.name)
        enterSolo()
    }

    private fun enterSolo() {
        clearSessionState()
        // Compute sources come back from the vault; the phone itself is the only machine, marked
        // online.
        computeSources.addAll(savedComputeSources())
        machines.add(MachineInfo(id = identity.deviceId, name = deviceName, role = "phone", presence = PresenceInfo(state = "online")))
        activeMachineId = identity.deviceId
        _peerOnline.value = true
        bootMode = BootMode.SOLO_PHONE
    }

    /** The owner's own model endpoint (the Me tab's add sheet); it and its API key go to the vault. */
    fun addComputeSource(config: ComputeSourceConfig, apiKey: String) {
        // The API key is stored under its own vault key, separate from the list, which holds only
        // the configs.
        vault.put(computeKeyName(config.id), apiKey)
        // The new config is appended to the list read back from the vault, not to the in-memory
        // list.
        vault.put(KEY_COMPUTE_SOURCES, BelnenixCryptoBridge.json.encodeToString(ListSerializer(ComputeSourceConfig.serializer()), savedComputeSources() + config))
        computeSources.add(config)
    }

    /**
     * A stored list that fails to decode reads as empty.
     */
    private fun savedComputeSources(): List<ComputeSourceConfig> = vault.get(KEY_COMPUTE_SOURCES)
        ?.let { runCatching { BelnenixCryptoBridge.json.decodeFromString(ListSerializer(ComputeSourceConfig.serializer()), it) }.getOrNull() }
        .orEmpty()

    // ── Link ────────────────────────────────────────────────────────

    internal fun setPeerOnline(v: Boolean) { _peerOnline.value = v }
    internal fun setPeerViaLan(v: Boolean) { _peerViaLan.value = v }

    /**
     * Asks the daemon for its snapshot (machine, rows, cards), then its projects (each matter is
     * watched), rules and notes; nothing outside a paired link.
     */
    suspend fun refreshNowFromDaemon(peerId: String? = null) {
        if (bootMode != BootMode.PAIRED_LIVE) return
        // The target falls back from the given peer to the active machine to the paired daemon;
        // with none, nothing is asked.
        val target = peerId ?: activeMachineId ?: peer?.daemonId ?: return
        val json = BelnenixCryptoBridge.json
        // The four asks run one after another, and each failure only skips its own part; replies
        // that fail to decode are ignored.
        transport.ask(target, "now").onSuccess { body ->
            runCatching { json.decodeFromJsonElement(NowReplyWire.serializer(), body) }
                .onSuccess(::applyNow)
        }
        transport.ask(target, "projects").onSuccess { body ->
            runCatching { json.decodeFromJsonElement(ProjectsReplyWire.serializer(), body) }.onSuccess { reply ->
                reply.projects.flatMap { it.matters }.mapNotNull { it["slug"]?.jsonPrimitive?.contentOrNull }.forEach(::watchMatter)
            }
        }
        transport.ask(target, "rules").onSuccess { body ->
            runCatching { json.decodeFromJsonElement(RulesReplyWire.serializer(), body) }.onSuccess { reply ->
                projection = projection.copy(tenets = reply.rules.map { rule ->
                    val text = "${rule.action} ${rule.subject}"
                    // The rule's title and body are both "action subject", and signedAt is left
                    // empty.
                    TenetRuleItem(id = rule.id, title = text, body = text, cwd = rule.cwd, signedAt = "")
                })
            }
        }
        transport.ask(target, "episodes").onSuccess { body ->
            runCatching { json.decodeFromJsonElement(EpisodesPackReplyWire.serializer(), body) }.getOrNull()?.takeUnless { it.upToDate }?.let { reply ->
                projection = projection.copy(notes = reply.episodes.map { e ->
                    ProjectionNoteItem(
                        root = e.spaceId.orEmpty(), project = e.spaceName ?: e.sessionTitle.orEmpty(), file = e.id,
                        title = e.episodeTitle, summary = e.summaryMd, content = e.summaryMd, updatedAt = e.at.orEmpty(),
                    )
                })
            }
        }
    }

    private fun applyNow(now: NowReplyWire) {
        // The machine is replaced by id or appended. Rows and cards are replaced wholesale, and
        // manualAway is false when the presence is absent.
        val i = machines.indexOfFirst { it.id == now.machine.id }
        if (i >= 0) machines[i] = now.machine else machines.add(now.machine)
        manualAway = now.machine.presence?.manual == true
        rows.clear(); rows.addAll(now.rows)
        cards.clear(); cards.addAll(now.cards)
        notifyWearable()
    }

    internal suspend fun announcePhoneCapabilities(peerId: String) {
        val p = peer ?: return
        val body = buildJsonObject {
            put("hand", hand.isInstalledAndSignatureTrusted())
            // Face support is false without a Context.
            put("face", context?.let { StrongBoxFaceKey.canAuthenticate(it) } ?: false)
            put("device", deviceName)
        }
        // Capabilities go to the given peer, written under the paired home id.
        transport.write(p.homeId, peerId, "capabilities", body.toString())
    }

    internal suspend fun registerFaceKeyOnChainIfAvailable(): Boolean {
        val ctx = context ?: return false
        val p = peer ?: return false
        val key = StrongBoxFaceKey.ensureKey(ctx).getOrNull() ?: return false
        val body = buildJsonObject {
            put("pub_hex", key.publicKeyHex)
            put("strongbox", key.strongBoxBacked)
        }
        // Returns true only when a key exists and the daemon accepts the write.
        return transport.write(p.homeId, p.daemonId, "face_key", body.toString()).isSuccess
    }

    internal fun handlePushFrame(peerId: String, verb: String, body: JsonObject) {
        val json = BelnenixCryptoBridge.json
        // An unknown verb changes nothing. The tail, blocks and pointer cases return from the
        // whole function when their session id is missing, so notifyWearable is skipped for that
        // frame.
        when (verb) {
            "now" -> runCatching { json.decodeFromJsonElement(NowReplyWire.serializer(), body) }.onSuccess(::applyNow)
            "rows" -> runCatching { json.decodeFromJsonElement(RowsPushWire.serializer(), body) }.onSuccess { push ->
                rows.removeAll { it.id in push.gone }
                // Gone ids are removed before the upserts, so a row listed in both ends up
                // present, at the top.
                push.rows.forEach(::upsertRow)
            }
            "cards" -> (body["cards"] as? JsonArray)?.let { arr ->
                cards.clear()
                // The list is replaced, and elements that fail to decode are dropped.
                arr.forEach { el -> decodeCard(el)?.let(cards::add) }
            }
            "card" -> body["card"]?.let(::decodeCard)?.let { card ->
                val i = cards.indexOfFirst { it.id == card.id }
                // An existing card is replaced in place and keeps its position; a new one is
                // appended.
                if (i >= 0) cards[i] = card else cards.add(card)
            }
            "card_gone" -> body["id"]?.jsonPrimitive?.contentOrNull?.let { id -> cards.removeAll { it.id == id } }
            "tail" -> {
                val sid = body["session"]?.jsonPrimitive?.contentOrNull ?: return
                val tail = body["tail"] as? JsonObject ?: return
                // A session with no stream yet starts from an empty one.
                streams[sid] = StreamParser.applyTailUpdate(streams[sid] ?: SessionStreamState(sid), tail)
            }
            "blocks" -> {
                val sid = body["session"]?.jsonPrimitive?.contentOrNull ?: return
                streams[sid] = applyBlocks(streams[sid] ?: SessionStreamState(sid), body)
            }
            "lease" -> {
                // Without an agent the lease is null, which clears the active lease.
                val lease = body["agent"]?.jsonPrimitive?.contentOrNull?.let { agent ->
                    PhoneLease(agent, (body["apps"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty())
                }
                activePhoneLease = lease
                // The Hand sync runs in its own coroutine, and its failures are swallowed.
                serviceScope.launch { runCatching { hand.syncActiveLease(lease?.agent, lease?.apps.orEmpty(), lease != null, null) } }
            }
            "pointer" -> {
                val sid = body["session"]?.jsonPrimitive?.contentOrNull ?: return
                // A missing text shows as an empty banner.
                pointerBanner = sid to (body["text"]?.jsonPrimitive?.contentOrNull ?: "")
            }
            "wake" -> serviceScope.launch { refreshNowFromDaemon(peerId) }
        }
        notifyWearable()
    }

    private fun decodeCard(el: JsonElement): CardView? =
        runCatching { BelnenixCryptoBridge.json.decodeFromJsonElement(CardView.serializer(), el) }.getOrNull()

    private fun upsertRow(row: SessionRow) {
        val i = rows.indexOfFirst { it.id == row.id }
        // Existing rows are replaced in place; new rows go to the top.
        if (i >= 0) rows[i] = row else rows.add(0, row)
    }

    /** Adds `blocks:[{id, items}]`, a `tail` and a `queue` from a daemon reply to a stream. */
    private fun applyBlocks(prev: SessionStreamState, body: JsonObject): SessionStreamState {
        var order = prev.blockOrder
        val items = prev.blockItems.toMutableMap()
        (body["blocks"] as? JsonArray)?.forEach { el ->
            val block = el as? JsonObject ?: return@forEach
            val id = block["id"]?.jsonPrimitive?.contentOrNull ?: return@forEach
            // With order [a, b] and a reply carrying b and c, the result is [a, b, c]: b keeps its
            // place with its items replaced, and c is appended. A block without items gets an
            // empty list.
            if (id !in order) order = order + id
            items[id] = StreamParser.parseItemsArray(block["items"] as? JsonArray ?: JsonArray(emptyList()), id)
        }
        var next = prev.copy(blockOrder = order, blockItems = items)
        (body["tail"] as? JsonObject)?.let { next = StreamParser.applyTailUpdate(next, it) }
        // The queue is replaced only when the reply's queue parses; otherwise the previous one
        // stays.
        StreamParser.parseQueueItems(body["queue"] as? JsonArray)?.let { next = next.copy(queue = it) }
        return next
    }

    /** Adds one block of items to a session's stream. */
    internal fun publishPeerBlock(sessionId: String, block: Any) {
        // Only a StreamItem or a JsonObject is taken; a JsonObject without its own id gets an
        // offline- id, and anything else is ignored.
        val items = when (block) {
            is StreamItem -> listOf(block)
            is JsonObject -> listOfNotNull(StreamParser.parseOne(block, "offline-${++localSeq}"))
            else -> emptyList()
        }
        if (items.isEmpty()) return
        val prev = streams[sessionId] ?: SessionStreamState(sessionId)
        val id = items.first().id
        // The block is keyed by its first item's id, added to the order and given all its items.
        streams[sessionId] = prev.copy(blockOrder = prev.blockOrder + id, blockItems = prev.blockItems + (id to items))
    }

    private fun appendLocalUserTurn(sessionId: String, text: String, pendingState: String? = null): String {
        // The returned id is the key settleLocalUserTurn needs to change this turn later.
        val id = "local-${++localSeq}"
        publishPeerBlock(sessionId, StreamItem.UserTurn(id = id, text = text, at = Instant.now().toString(), pendingState = pendingState))
        return id
    }

    /** Settles a local turn: no pending state once it is taken, "failed" when its send fails. */
    internal fun settleLocalUserTurn(sessionId: String, turnId: String, pendingState: String?) {
        val stream = streams[sessionId] ?: return
        // Does nothing when the stream is missing or the block's first item is not a user turn.
        val turn = stream.blockItems[turnId]?.firstOrNull() as? StreamItem.UserTurn ?: return
        streams[sessionId] = stream.copy(blockItems = stream.blockItems + (turnId to listOf(turn.copy(pendingState = pendingState))))
    }

    // ── Sessions ────────────────────────────────────────────────────

    /** Rows still at hand, waiting first, then pinned, handed back, running and the rest. */
    fun sortedAtHandRows(): List<SessionRow> =
        rows.filter { it.id !in dismissedAtHand }
            .sortedWith(compareBy<SessionRow> { it.atHandTier() }.thenByDescending { it.lastAt ?: "" })

    fun openAndWatchSession(sessionId: String) {
        // The stream entry is created even off the daemon, so the session view has state to show.
        if (!streams.containsKey(sessionId)) streams[sessionId] = SessionStreamState(sessionId)
        val p = peer ?: return
        if (bootMode != BootMode.PAIRED_LIVE) return
        serviceScope.launch {
            // The stream reply is merged with applyBlocks into whatever the stream holds when it
            // arrives.
            transport.ask(p.daemonId, "stream", buildJsonObject { put("session", sessionId) }.toString()).onSuccess { body ->
                streams[sessionId] = applyBlocks(streams[sessionId] ?: SessionStreamState(sessionId), body)
            }
        }
    }

    private fun updateRow(sessionId: String, change: (SessionRow) -> SessionRow) {
        val i = rows.indexOfFirst { it.id == sessionId }
        // An id not in rows is ignored.
        if (i >= 0) rows[i] = change(rows[i])
    }

    /** A signed write to the paired daemon; without a peer nothing is sent. */
    private fun daemonWrite(verb: String, body: JsonObject, onErr: ((String) -> Unit)? = null, onOk: (JsonObject) -> Unit = {}) {
        // Without a peer or a live link nothing is sent and neither callback runs; the callbacks
        // run on serviceScope.
        val p = peer ?: return
        if (bootMode != BootMode.PAIRED_LIVE) return
        serviceScope.launch {
            transport.write(p.homeId, p.daemonId, verb, body.toString())
                .onSuccess(onOk)
                .onFailure { e -> onErr?.invoke(e.message ?: localizedText("Your computer did not answer", "电脑没有回应")) }
        }
    }

    /**
     * The local change comes first and is not undone if the write fails; the same holds for the
     * pin, auto-allow and rename writes below.
     */
    fun markSessionRead(sessionId: String) {
        updateRow(sessionId) { row -> row.copy(handedBack = row.handedBack?.copy(read = true)) }
        daemonWrite("read", buildJsonObject { put("session", sessionId) })
    }

    fun dismissFromAtHand(sessionId: String) {
        if (sessionId !in dismissedAtHand) dismissedAtHand.add(sessionId)
    }

    fun togglePinSession(row: SessionRow) {
        // The local flip and the sent value are both computed from the row passed in, not from the
        // current entry in rows.
        updateRow(row.id) { it.copy(pinned = !row.pinned) }
        daemonWrite("pin", buildJsonObject { put("session", row.id); put("pinned", !row.pinned) })
    }

    fun toggleAutoAllowSession(row: SessionRow) {
        updateRow(row.id) { it.copy(autoAllow = !row.autoAllow) }
        daemonWrite("auto_allow", buildJsonObject { put("session", row.id); put("on", !row.autoAllow) })
    }

    fun renameSession(sessionId: String, title: String) {
        updateRow(sessionId) { it.copy(title = title) }
        daemonWrite("rename", buildJsonObject { put("session", sessionId); put("title", title) })
    }

    /** Starts a chat: on the daemon when paired, on this phone otherwise; a failed first send goes to [onErr]. */
    fun launchNewSession(vendor: String, workdir: String, text: String, onErr: ((String) -> Unit)? = null, onLaunched: (String) -> Unit) {
        // On the daemon, onLaunched runs only when the reply carries a session id, after its
        // stream is opened.
        if (bootMode == BootMode.PAIRED_LIVE) {
            daemonWrite("launch", buildJsonObject { put("vendor", vendor); put("workdir", workdir); put("text", text) }, onErr) { reply ->
                reply["session"]?.jsonPrimitive?.contentOrNull?.let { sid ->
                    openAndWatchSession(sid)
                    onLaunched(sid)
                }
            }
            return
        }
        // Off the daemon the session is local: a row at the top titled with the first line cut to
        // 48 characters, so "Fix the build\nthen test" becomes "Fix the build".
        val sid = "local-session-${++localSeq}"
        rows.add(0, SessionRow(id = sid, vendor = vendor, title = text.lineSequence().first().take(48), place = PlaceInfo(cwd = workdir.ifBlank { null }), lastAt = Instant.now().toString()))
        streams[sid] = SessionStreamState(sid)
        say(sid, text, null, emptyList(), emptyList(), null, onErr)
        // onLaunched runs right after say returns; a solo reply is still running on its coroutine.
        onLaunched(sid)
    }

    /**
     * The short form sends without a mode and without an error callback.
     */
    fun sendSay(
        sessionId: String,
        text: String,
        selection: ModelSelection? = null,
        contextIds: List<String> = emptyList(),
        images: List<Pair<String, String>> = emptyList(),
    ) = say(sessionId, text, selection, contextIds, images, null, null)

    fun sendSay(
        sessionId: String,
        text: String,
        selection: ModelSelection?,
        contextIds: List<String>,
        imgs: List<Pair<String, String>>,
        mode: String?,
        onErr: (String) -> Unit,
    ) = say(sessionId, text, selection, contextIds, imgs, mode, onErr)

    private fun say(
        sessionId: String,
        text: String,
        selection: ModelSelection?,
        contextIds: List<String>,
        images: List<Pair<String, String>>,
        mode: String?,
        onErr: ((String) -> Unit)?,
    ) {
        // Off the daemon a "queue" message waits in the session's queue tray.
        val stream = streams[sessionId]
        // The local queue is used only off the daemon and only when the stream exists; without a
        // stream, a queue message falls through to a normal turn.
        if (mode == "queue" && bootMode != BootMode.PAIRED_LIVE && stream != null) {
            streams[sessionId] = stream.copy(queue = stream.queue + QueuedMessageItem("local-q-${++localSeq}", text))
            return
        }
        // Only the computer takes a turn later; solo's starts at once.
        val turnId = appendLocalUserTurn(sessionId, text, "sending".takeIf { bootMode == BootMode.PAIRED_LIVE })
        when (bootMode) {
            // When the daemon accepts the write, the turn's pending state is cleared; on failure
            // the turn becomes "failed" and onErr gets the message.
            BootMode.PAIRED_LIVE -> daemonWrite("say", buildJsonObject {
                put("session", sessionId)
                put("text", text)
                selection?.let { put("model", BelnenixCryptoBridge.json.encodeToJsonElement(ModelSelection.serializer(), it)) }
                put("context", buildJsonArray { contextIds.forEach { add(JsonPrimitive(it)) } })
                put("images", buildJsonArray { images.forEach { (mime, b64) -> add(buildJsonObject { put("mime", mime); put("b64", b64) }) } })
                mode?.let { put("mode", it) }
            }, { e -> settleLocalUserTurn(sessionId, turnId, "failed"); onErr?.invoke(e) }) { settleLocalUserTurn(sessionId, turnId, null) }
            BootMode.SOLO_PHONE -> {
                // Solo uses the first compute source and its stored key; if either is missing, the
                // turn is marked failed and nothing runs.
                val source = computeSources.firstOrNull()
                val key = source?.let { vault.get(computeKeyName(it.id)) }
                if (source == null || key == null) {
                    settleLocalUserTurn(sessionId, turnId, "failed")
                    onErr?.invoke(localizedText("Add a custom API key in Me first.", "请先在「我」里添加自定义 API Key"))
                    return
                }
                // The reply turn runs on the IO dispatcher, with serviceScope and the turn id
                // passed along.
                serviceScope.launch(Dispatchers.IO) { runOfflinePeerReplyTurn(serviceScope, text, sessionId, source, key, turnId) }
            }
            else -> Unit
        }
    }

    fun interruptSession(sessionId: String) {
        if (bootMode == BootMode.PAIRED_LIVE) {
            daemonWrite("interrupt", buildJsonObject { put("session", sessionId) })
        } else {
            // Off the daemon an interrupt only sets the row's state to idle.
            updateRow(sessionId) { it.copy(status = it.status.copy(state = "idle")) }
        }
    }

    /** A queue operation (promote, interrupt_and_send, recall, drop, resume, clear); recall gives back the text. */
    fun queueOp(
        sessionId: String,
        op: String,
        itemId: String? = null,
        onOk: ((String) -> Unit)? = null,
        onErr: ((String) -> Unit)? = null,
    ) {
        if (bootMode == BootMode.PAIRED_LIVE) {
            // On the daemon, onOk gets the reply's text, or an empty string when there is none.
            daemonWrite("queue_op", buildJsonObject { put("session", sessionId); put("op", op); itemId?.let { put("id", it) } }, onErr) { reply ->
                onOk?.invoke(reply["text"]?.jsonPrimitive?.contentOrNull ?: "")
            }
            return
        }
        val stream = streams[sessionId] ?: return
        // A null or unknown itemId leaves item null and rest equal to the whole queue. So with [a,
        // b, c], "promote" on b gives [b, a, c], while an unknown id leaves the queue as it is.
        val item = stream.queue.firstOrNull { it.id == itemId }
        val rest = stream.queue.filterNot { it.id == itemId }
        streams[sessionId] = when (op) {
            "promote" -> stream.copy(queue = listOfNotNull(item) + rest)
            "drop", "recall" -> stream.copy(queue = rest)
            "clear" -> stream.copy(queue = emptyList())
            "resume" -> stream.copy(queuePaused = false)
            "pause" -> stream.copy(queuePaused = true)
            "interrupt_and_send" -> stream.copy(queue = rest)
            else -> stream
        }
        // interrupt_and_send takes the item out of the queue and appends it as a new user turn.
        if (op == "interrupt_and_send" && item != null) appendLocalUserTurn(sessionId, item.text)
        // onOk gets the item's text for every op that found its item, not only recall.
        if (item != null) onOk?.invoke(item.text)
    }

    fun refillComposerRestoredDraft(sessionId: String, text: String) {
        restoredDrafts[sessionId] = text
    }

    /** Fetches a file of the session from the daemon (or from the demo's deliverables) for the viewer. */
    suspend fun remoteFileViewerRequest(sessionId: String, row: SessionRow?, path: String): RemoteFileOpened? {
        val text = resolveSharedFile(sessionId, path) ?: return null
        // Gets the extension case-insensitively; "notes.MD" counts as markdown, and a path without
        // a dot gives an empty extension.
        val ext = path.substringAfterLast('.', "").lowercase()
        return RemoteFileOpened(
            title = path.substringAfterLast('/'),
            path = path,
            text = text,
            isMarkdown = ext == "md" || ext == "markdown",
        )
    }

    suspend fun resolveSharedFile(ownerSid: String?, path: String): String? {
        if (bootMode == BootMode.PAIRED_LIVE) {
            val p = peer ?: return null
            val body = buildJsonObject { ownerSid?.let { put("session", it) }; put("path", path) }
            // On the daemon the file's text comes from the library reply's text field; null on
            // failure or when absent.
            return transport.ask(p.daemonId, "library", body.toString()).getOrNull()?.get("text")?.jsonPrimitive?.contentOrNull
        }
        // Elsewhere the first matter deliverable with exactly this path is used.
        return matters.flatMap { it.deliverables }.firstOrNull { it.path == path }?.body
    }

    // ── Cards ───────────────────────────────────────────────────────

    /**
     * Answers a card. A high-risk allow on a paired link is signed over the presence message with
     * the face key behind a biometric prompt; the card leaves once the answer is taken.
     */
    fun answerCard(
        card: CardView,
        button: CardButton,
        pastedOob: String? = null,
        activity: FragmentActivity? = null,
        onError: ((String) -> Unit)? = null,
    ) {
        // Off the daemon the card is only removed locally.
        if (bootMode != BootMode.PAIRED_LIVE) {
            removeCard(card)
            return
        }
        val p = peer ?: return
        serviceScope.launch {
            var presenceSig: String? = null
            // Only high-risk cards answered with an allow action or approve_plan need the
            // biometric signature.
            if (card.isHighRisk && (button.action.startsWith("allow") || button.action == "approve_plan")) {
                // Without an activity the prompt cannot be shown, so the error is reported,
                // nothing is sent and the card stays.
                val act = activity ?: run {
                    onError?.invoke(localizedText("Open Belnenix to confirm this high-risk action.", "请打开 Belnenix 确认这项高风险操作"))
                    return@launch
                }
                // A blank card hash is computed from the request fields; if that fails, an empty
                // hash is signed.
                val hash = card.hash.ifBlank {
                    BelnenixCryptoBridge.requestHash(card.id, card.toolName, card.subject, card.cwd, card.inputJson).getOrElse { "" }
                }
                // The signed message binds the home, this device, the card, its hash, its expiry
                // and the chosen button.
                val message = BelnenixCryptoBridge.presenceMessage(p.homeId, identity.deviceId, card.id, hash, card.expiresAt, button.id)
                presenceSig = StrongBoxFaceKey.signPresenceWithBiometric(
                    act,
                    localizedText("Confirm high-risk action", "确认高风险操作"),
                    card.commandText ?: card.ask,
                    message,
                ).getOrElse {
                    // A cancelled or failed prompt reports the error and sends nothing.
                    onError?.invoke(it.message ?: localizedText("Not confirmed", "未确认"))
                    return@launch
                }
            }
            val body = buildJsonObject {
                put("card", card.id)
                put("session", card.sessionId)
                put("button", button.id)
                put("action", button.action)
                pastedOob?.let { put("oob", it) }
                presenceSig?.let { put("presence_sig", it) }
            }
            // The card is removed only after the daemon accepts the answer.
            transport.write(p.homeId, p.daemonId, "answer", body.toString())
                .onSuccess { removeCard(card) }
                .onFailure { onError?.invoke(it.message ?: localizedText("Your computer did not answer", "电脑没有回应")) }
        }
    }

    private fun removeCard(card: CardView) {
        cards.removeAll { it.id == card.id }
        // The card's notification is dismissed too, and only when there is a Context.
        context?.let { LiveCapsuleManager.dismissCardNotification(it, card.id, card.sessionId) }
        notifyWearable()
    }

    fun submitPermissionDecision(sessionId: String, button: CardButton) {
        // Answers the first card of that session, with no activity, so a high-risk allow on a
        // paired link reports an error instead.
        cards.firstOrNull { it.sessionId == sessionId }?.let { answerCard(it, button) }
    }

    fun setOnWearableStateChanged(listener: (CardView?, SessionRow?) -> Unit) {
        // Holds a single listener; setting a new one replaces the old one.
        onWearableStateChanged = listener
    }

    private fun notifyWearable() {
        // Passes the first card and the first running row, null when there is none.
        onWearableStateChanged?.invoke(cards.firstOrNull(), rows.firstOrNull { it.isRunning })
    }

    /** In the background the daemon seals lock-screen cards with a key this phone keeps. */
    fun updateBackgroundLockcardMode(active: Boolean, cardId: String? = null) {
        // The first call generates 32 random bytes, stores them as base64 and reuses them
        // afterwards.
        val key = vault.get(KEY_LOCKCARD) ?: ByteArray(32).also { SecureRandom().nextBytes(it) }
            .let { Base64.getEncoder().encodeToString(it) }.also { vault.put(KEY_LOCKCARD, it) }
        daemonWrite("lockcard", buildJsonObject {
            put("active", active)
            cardId?.let { put("session", it) }
            // The key is sent only when activating, and cardId goes under "session".
            if (active) put("key_b64", key)
        })
    }

    fun dismissPointerBanner() {
        pointerBanner = null
    }

    // ── Projection, presence, stats ─────────────────────────────────

    fun reflectNow(kind: String) {
        daemonWrite("reflect", buildJsonObject { put("kind", kind) })
    }

    fun dropTenet(item: TenetRuleItem) {
        // The rule is dropped locally before the write and stays dropped if the write fails.
        projection = projection.copy(tenets = projection.tenets.filterNot { it.id == item.id })
        daemonWrite("drop_rule", buildJsonObject { put("id", item.id) })
    }

    fun toggleManualAway(away: Boolean) {
        manualAway = away
        daemonWrite("away", buildJsonObject { put("away", away) })
    }

    fun refreshStats(days: Int?) {
        if (bootMode == BootMode.DEMO) {
            // The seed covers all time; a chosen period totals the seed's days up to its today.
            val all = DemoSeed.stats()
            // For demo with days = 7, the tokens of the seed's today and the six days before it
            // are summed; a day missing from dailyTokens counts as 0, and only totalTokens
            // changes.
            val today = LocalDate.parse(all.today)
            statsReport = if (days == null) all else all.copy(
                totalTokens = (0 until days).sumOf { all.dailyTokens[today.minusDays(it.toLong()).toString()] ?: 0L },
            )
            return
        }
        val p = peer ?: return
        // Off the daemon, stats stay as they are and the loading flag is not set.
        if (bootMode != BootMode.PAIRED_LIVE) return
        statsLoading = true
        serviceScope.launch {
            // The loading flag clears after the ask completes, whether or not it succeeds.
            transport.ask(p.daemonId, "ledger", buildJsonObject { put("what", "stats"); days?.let { put("days", it) } }.toString()).onSuccess { body ->
                runCatching {
                    val reply = BelnenixCryptoBridge.json.decodeFromJsonElement(LedgerReplyWire.serializer(), body)
                    // Decoded in two steps: the ledger reply, then the report it carries.
                    BelnenixCryptoBridge.json.decodeFromJsonElement(StatsViewData.serializer(), reply.report)
                }.onSuccess { statsReport = it }
            }
            statsLoading = false
        }
    }

    // ── Matters ─────────────────────────────────────────────────────

    fun watchMatter(slug: String, runsOffset: Int? = null) {
        val p = peer ?: return
        if (bootMode != BootMode.PAIRED_LIVE) return
        serviceScope.launch {
            transport.ask(p.daemonId, "matter", buildJsonObject { put("slug", slug); runsOffset?.let { put("runs_offset", it) } }.toString()).onSuccess { body ->
                runCatching { BelnenixCryptoBridge.json.decodeFromJsonElement(MatterCanvasState.serializer(), body) }.onSuccess { page ->
                    val i = matters.indexOfFirst { it.slug == page.slug }
                    // An earlier page of runs goes after the runs shown.
                    val matter = if (i >= 0 && runsOffset != null) page.copy(runs = matters[i].runs + page.runs) else page
                    // A slug not yet present is appended.
                    if (i >= 0) matters[i] = matter else matters.add(matter)
                }
            }
        }
    }

    private fun updateMatter(slug: String, change: (MatterCanvasState) -> MatterCanvasState) {
        val i = matters.indexOfFirst { it.slug == slug }
        if (i >= 0) matters[i] = change(matters[i])
    }

    fun runMatterRoutineNow(slug: String, routineId: String) {
        // The running flag is set locally and is not reset here.
        updateMatter(slug) { m -> m.copy(workers = m.workers.map { if (it.id == routineId) it.copy(running = true) else it }) }
        daemonWrite("routine_run", buildJsonObject { put("slug", slug); put("routine", routineId) })
    }

    fun setMatterRoutineEnabled(slug: String, routineId: String, enabled: Boolean) {
        updateMatter(slug) { m -> m.copy(workers = m.workers.map { if (it.id == routineId) it.copy(enabled = enabled) else it }) }
        daemonWrite("routine_enable", buildJsonObject { put("slug", slug); put("routine", routineId); put("enabled", enabled) })
    }

    /** A new routine on a matter: daily at a time, every interval, or on an event from a source. */
    fun addMatterRoutine(slug: String, title: String, instruction: String, repeat: String, atOrEvery: String, sourceName: String, whenText: String) {
        if (bootMode == BootMode.PAIRED_LIVE) {
            daemonWrite("routine_add", buildJsonObject {
                put("slug", slug); put("title", title); put("instruction", instruction); put("repeat", repeat)
                put("at_or_every", atOrEvery); put("source", sourceName); put("when", whenText)
            }) { watchMatter(slug) }
            return
        }
        // Off the daemon the routine is only local; any repeat other than event or every is
        // labelled daily.
        val label = when (repeat) {
            "event" -> "$sourceName · $whenText"
            "every" -> localizedText("Every $atOrEvery", "每 $atOrEvery")
            else -> localizedText("Daily at $atOrEvery", "每日 $atOrEvery")
        }
        val routine = MatterWorkerRoutine(id = "routine-${++localSeq}", name = title, role = instruction, scheduleLabel = label, lastRunSummary = "")
        updateMatter(slug) { m -> m.copy(workers = m.workers + routine) }
    }

    fun createOwnerMatter(seedText: String, cwd: String) {
        if (bootMode == BootMode.PAIRED_LIVE) {
            // On the daemon, the new matter appears once its slug from the reply has been fetched.
            daemonWrite("matter_create", buildJsonObject { put("seed", seedText); put("cwd", cwd) }) { reply ->
                reply["slug"]?.jsonPrimitive?.contentOrNull?.let(::watchMatter)
            }
            return
        }
        // Locally the matter goes to the top, titled with the first line of the seed cut to 48
        // characters.
        val slug = "matter-${++localSeq}"
        val title = seedText.lineSequence().first().take(48)
        matters.add(0, MatterCanvasState(
            slug = slug, title = title, spaceKey = cwd, statusLine = localizedText("Just created", "刚刚创建"),
            matterMarkdown = seedText, activityFeed = emptyList(), sessionIds = emptyList(), workers = emptyList(), deliverables = emptyList(),
        ))
    }

    // ── Phone lease, sharing ────────────────────────────────────────

    fun revokeActivePhoneLease() {
        // The lease is cleared here, in the Hand companion and on the daemon, each independently.
        activePhoneLease = null
        serviceScope.launch { runCatching { hand.syncActiveLease(null, emptyList(), false, null) } }
        daemonWrite("lease_revoke", JsonObject(emptyMap()))
    }

    /** A clip dropped onto the window: kept in the library, optionally handed to a target. */
    fun submitSharedClip(
        title: String,
        content: String,
        linkUrl: String?,
        imageAttachments: List<String>,
        targetIgnoreId: String?,
        onCompleted: ((Boolean) -> Unit)?,
    ) = shareClip(title, content, linkUrl, imageAttachments, emptyList(), null, null, onCompleted)

    /** A share from another app: archived, or handed to the soul with a note. */
    fun submitSharedClip(
        sourceName: String?,
        sharedText: String?,
        capturedURL: String?,
        ocrTexts: List<String>,
        dispatchToSoul: String?,
        userNote: String?,
    ) = shareClip(sourceName ?: "", sharedText ?: "", capturedURL, emptyList(), ocrTexts, dispatchToSoul, userNote, null)

    private fun shareClip(
        title: String,
        content: String,
        link: String?,
        images: List<String>,
        ocrTexts: List<String>,
        dispatchTo: String?,
        note: String?,
        onCompleted: ((Boolean) -> Unit)?,
    ) {
        // Both share forms build this same body; empty lists are still sent as empty arrays.
        val body = buildJsonObject {
            put("title", title)
            put("content", content)
            link?.let { put("url", it) }
            put("images", buildJsonArray { images.forEach { add(JsonPrimitive(it)) } })
            put("ocr", buildJsonArray { ocrTexts.forEach { add(JsonPrimitive(it)) } })
            dispatchTo?.let { put("dispatch", it) }
            note?.let { put("note", it) }
        }
        if (bootMode == BootMode.PAIRED_LIVE) {
            daemonWrite("clip", body, { onCompleted?.invoke(false) }) { onCompleted?.invoke(true) }
        } else {
            // Off the daemon the share is reported done at once.
            onCompleted?.invoke(true)
        }
        // Off the daemon a dispatch becomes a message in session "rv-soul-" plus the target, made
        // of the non-blank note, content and link, one per line.
        if (dispatchTo != null && bootMode != BootMode.PAIRED_LIVE) {
            val sid = "rv-soul-$dispatchTo"
            sendSay(sid, listOfNotNull(note, content, link).filter { it.isNotBlank() }.joinToString("\n"))
        }
    }

    /**
     * These names are the vault keys of stored state; renaming one leaves the earlier value
     * unread.
     */
    companion object {
        private const val KEY_ED_SEED = "ed_seed_b64"
        private const val KEY_X_SEED = "x_seed_b64"
        private const val KEY_PEER = "paired_peer_v1"
        private const val KEY_MODE = "boot_mode_v1"
        private const val KEY_SOLO_HOME = "solo_home_id_v1"
        private const val KEY_LOCKCARD = "lockcard_key_b64"
        private const val KEY_COMPUTE_SOURCES = "compute_sources_v1"
        private const val PAIR_TIMEOUT_MS = 45_000L

        /** Vault key of a compute source's API key. */
        fun computeKeyName(sourceId: String) = "compute_key_$sourceId"
    }
}
