// Stand-in for the desktop daemon's state (the daemon is another program, outside this repository):
// its machine, sessions with their streams and queues, cards, matters, files and what each phone
// registered, held in memory. The asks and writes the app sends read and change it. It runs no
// agent: a say is recorded and answered by a plain reply turn.
package ai.belnenix.stubs.daemon

import ai.belnenix.stubs.nativelib.BelnenixMobile
import ai.belnenix.stubs.nativelib.MobileCrypto
import ai.belnenix.stubs.nativelib.str
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** A JSON object from pairs; null values are left out. */
internal fun obj(vararg fields: Pair<String, Any?>) = JsonObject(fields.filter { it.second != null }.associate { (k, v) -> k to element(v) })

internal fun element(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is List<*> -> JsonArray(value.map(::element))
    is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to element(it.value) })
    else -> JsonPrimitive(value.toString())
}

internal fun stamp(): String = Instant.now().toString()

private fun JsonObject.bool(key: String) = this[key]?.jsonPrimitive?.booleanOrNull == true

/** A refusal the daemon answers with an error frame carrying [code]. */
class Refused(val code: String) : Exception(code)

class DaemonState(
    private val machineId: String,
    val machineName: String,
    private val homeId: String,
    /** Sends a push frame (verb, body) to every paired phone. */
    private val push: (String, JsonObject) -> Unit,
) {
    class Session(val id: String, val vendor: String, var title: String, val cwd: String, var state: String) {
        var pinned = false
        var autoAllow = false
        /** Null until a turn is handed back; then whether the owner has read it. */
        var handedBackRead: Boolean? = null
        var said: String? = null
        var lastAt: String = stamp()
        /** Finished turns as stream blocks {id, items}. */
        val blocks = mutableListOf<JsonObject>()
        /** Messages waiting while the session is busy: {id, text, at, from}. */
        val queue = mutableListOf<JsonObject>()
        var queuePaused = false
        /** Every text said to it, in order. */
        val says = mutableListOf<String>()
    }

    class Matter(val slug: String, val title: String, val cwd: String, val markdown: String) {
        /** Routine id to [name, enabled, running]. */
        val routines = linkedMapOf<String, Triple<String, Boolean, Boolean>>()
        val runs = mutableListOf<JsonObject>()
        /** Deliverable path to its text. */
        val deliverables = linkedMapOf<String, String>()
        /** Routine id to what routine_add sent, which labels its schedule. */
        val schedules = linkedMapOf<String, JsonObject>()
    }

    val sessions = linkedMapOf<String, Session>()
    val cards = linkedMapOf<String, JsonObject>()
    /** Answers taken, each the write's body plus the answering device. */
    val answers = mutableListOf<JsonObject>()
    val matters = linkedMapOf<String, Matter>()
    /** Files the library serves by path, beside the matters' deliverables. */
    val files = linkedMapOf<String, String>()
    /** The owner's policy rules {id, action, subject, scope, cwd, agent}, as the rules ask lists them. */
    val rules = mutableListOf<JsonObject>()
    /** Notes distilled from the sessions, as the episodes ask lists them. */
    val episodes = mutableListOf<JsonObject>()
    var away = false
    var lease: JsonObject? = null
    /** What each phone registered by device id: face_key, capabilities, lockcard and push bodies. */
    val phones = linkedMapOf<String, MutableMap<String, JsonObject>>()
    /** Every write taken, verb and body, in order. */
    val writes = mutableListOf<Pair<String, JsonObject>>()
    /** Payloads for the phones' push endpoints, by device: a card sealed with the lockcard key of a phone in the background. */
    val pushes = mutableListOf<Pair<String, JsonObject>>()
    private var counter = 0

    private fun next(prefix: String) = "$prefix-${++counter}"

    fun addSession(title: String, cwd: String, vendor: String = "claude", state: String = "idle") =
        Session(next("s"), vendor, title, cwd, state).also { sessions[it.id] = it }

    fun addMatter(title: String, cwd: String, markdown: String) =
        Matter(next("m"), title, cwd, markdown).also { matters[it.slug] = it }

    fun addRule(action: String, subject: String, cwd: String? = null, agent: String = "claude") =
        obj("id" to next("r"), "action" to action, "subject" to subject, "scope" to if (cwd == null) "always" else "project", "cwd" to cwd, "agent" to agent).also { rules.add(it) }

    fun addEpisode(s: Session, title: String, summary: String) = obj(
        "id" to next("e"), "session_id" to s.id, "vendor" to s.vendor, "space_id" to s.cwd, "space_name" to s.cwd.substringAfterLast('/'),
        "session_title" to s.title, "episode_title" to title, "summary_md" to summary, "at" to stamp(),
    ).also { episodes.add(it) }

    fun phone(device: String) = phones.getOrPut(device) { linkedMapOf() }

    private fun session(body: JsonObject) = sessions[body.str("session")] ?: throw Refused("no_session")

    /** A say's chat: besides the sessions, the soul's chats (rv-soul-…) and each matter's owner chat (rv-m-<slug>), kept from their first say. */
    private fun sayTarget(id: String) = sessions[id] ?: when {
        id.startsWith("rv-soul-") -> Session(id, "claude", "Soul", "", "idle")
        id.startsWith("rv-m-") -> matters[id.removePrefix("rv-m-")]?.let { Session(id, "claude", it.title, it.cwd, "idle") }
        else -> null
    }?.also { sessions[id] = it } ?: throw Refused("no_session")
    private fun matter(body: JsonObject) = matters[body.str("slug")] ?: throw Refused("no_matter")

    // ---- What the phone reads ----

    fun machine() = obj("id" to machineId, "name" to machineName, "role" to "desk",
        "presence" to obj("state" to if (away) "away" else "online", "manual" to away))

    fun row(s: Session) = obj(
        "id" to s.id, "vendor" to s.vendor, "title" to s.title,
        "where" to obj("cwd" to s.cwd, "root" to s.cwd, "name" to s.cwd.substringAfterLast('/')),
        "status" to obj("state" to s.state), "said" to s.said?.let { obj("text" to it, "at" to s.lastAt) },
        "last_at" to s.lastAt, "queued" to s.queue.size, "queue_paused" to s.queuePaused,
        "pinned" to s.pinned, "auto_allow" to s.autoAllow,
        "handed_back" to s.handedBackRead?.let { obj("at" to s.lastAt, "read" to it) },
    )

    fun nowReply() = obj("machine" to machine(), "rows" to sessions.values.map(::row), "cards" to cards.values.toList())

    fun ask(verb: String, body: JsonObject): JsonObject = when (verb) {
        "now" -> nowReply()
        "stream" -> session(body).let { s ->
            obj("blocks" to s.blocks, "tail" to obj("items" to emptyList<Any>(), "queue_paused" to s.queuePaused), "queue" to s.queue)
        }
        "library" -> obj("text" to (files[body.str("path")] ?: matters.values.firstNotNullOfOrNull { it.deliverables[body.str("path")] } ?: throw Refused("not_found")))
        "ledger" -> if (body.str("what") == "stats") obj("what" to "stats", "report" to stats()) else throw Refused("unknown_ledger")
        "matter" -> canvas(matter(body), body["runs_offset"]?.jsonPrimitive?.intOrNull ?: 0)
        "projects" -> obj("projects" to (sessions.values.map { it.cwd } + matters.values.map { it.cwd }).distinct().map { cwd ->
            obj("name" to cwd.substringAfterLast('/'), "root" to cwd, "sessions" to sessions.values.filter { it.cwd == cwd }.map { it.id },
                "matters" to matters.values.filter { it.cwd == cwd }.map { obj("slug" to it.slug, "title" to it.title) })
        })
        "rules" -> obj("rules" to rules)
        "episodes" -> obj("up_to_date" to false, "v" to episodes.size, "episodes" to episodes)
        else -> throw Refused("unknown_verb")
    }

    /** The stats report, counted from what this daemon holds (all of it today). */
    private fun stats(): JsonObject {
        val said = sessions.values.sumOf { it.says.size }
        fun board(key: (Session) -> String) = sessions.values.groupBy(key).map { (k, group) ->
            obj("key" to k, "title" to k.substringAfterLast('/'), "sessions" to group.size, "said" to group.sumOf { it.says.size })
        }
        return obj("today" to LocalDate.now().toString(), "sessions" to sessions.size, "said" to said,
            "activeDays" to if (said > 0) 1 else 0, "dailySaid" to mapOf(LocalDate.now().toString() to said),
            "projects" to board { it.cwd }, "vendors" to board { it.vendor }, "remoteAnswered" to answers.size)
    }

    /** A matter as the phone's canvas reads it; a page of runs from [runsOffset] on, newest first. */
    private fun canvas(m: Matter, runsOffset: Int) = obj(
        "slug" to m.slug, "title" to m.title, "spaceKey" to m.cwd, "statusLine" to "${m.runs.size} runs", "matterMarkdown" to m.markdown,
        "activityFeed" to m.runs.map { it.str("title") }, "runs" to m.runs.drop(runsOffset).take(RUNS_PAGE),
        "hasMoreRuns" to (m.runs.size > runsOffset + RUNS_PAGE), "nextRunsOffset" to runsOffset + RUNS_PAGE, "sessionIds" to m.runs.map { it.str("session") }.filter { it.isNotEmpty() },
        "workers" to m.routines.map { (id, r) -> obj("id" to id, "name" to r.first, "role" to r.first, "scheduleLabel" to scheduleLabel(m.schedules[id]), "lastRunSummary" to "", "enabled" to r.second, "running" to r.third) },
        "deliverables" to m.deliverables.map { (path, text) -> obj("path" to path, "title" to path.substringAfterLast('/'), "kind" to "doc", "previewContent" to text) },
    )

    /** A routine's schedule as routine_add gave it: every interval, on an event, or daily at a time. */
    private fun scheduleLabel(added: JsonObject?) = when (added?.str("repeat")) {
        null -> "daily"
        "every" -> "Every ${added.str("at_or_every")}"
        "event" -> "${added.str("source")} · ${added.str("when")}"
        else -> "Daily at ${added.str("at_or_every")}"
    }

    // ---- What the phone changes ----

    fun write(verb: String, body: JsonObject, device: String): JsonObject {
        writes.add(verb to body)
        when (verb) {
            "say" -> return say(sayTarget(body.str("session")), body.str("text"), device)
            "interrupt" -> session(body).let { s -> s.state = "idle"; drain(s); changed(s) }
            "queue_op" -> return queueOp(session(body), body.str("op"), body.str("id"))
            "answer" -> answer(body, device)
            "pin" -> session(body).let { it.pinned = body.bool("pinned"); changed(it) }
            "rename" -> session(body).let { it.title = body.str("title"); changed(it) }
            "auto_allow" -> session(body).let { it.autoAllow = body.bool("on"); changed(it) }
            "read" -> session(body).let { it.handedBackRead = true; changed(it) }
            "launch" -> {
                val s = addSession(body.str("text").lineSequence().first().take(48), body.str("workdir"), body.str("vendor").ifEmpty { "claude" })
                say(s, body.str("text"), device)
                return obj("session" to s.id)
            }
            "away" -> away = body.bool("away")
            "routine_run" -> matter(body).let { m ->
                val r = m.routines[body.str("routine")] ?: throw Refused("no_routine")
                m.routines[body.str("routine")] = r.copy(third = true)
                m.runs.add(0, obj("id" to next("run"), "trigger" to "manual", "title" to r.first, "state" to "running", "outcome" to "running", "beganAt" to stamp()))
            }
            "routine_enable" -> matter(body).let { m ->
                val r = m.routines[body.str("routine")] ?: throw Refused("no_routine")
                m.routines[body.str("routine")] = r.copy(second = body.bool("enabled"))
            }
            "routine_add" -> matter(body).let { m ->
                val id = next("routine")
                m.routines[id] = Triple(body.str("title"), true, false)
                m.schedules[id] = body
            }
            "matter_create" -> return obj("slug" to addMatter(body.str("seed").lineSequence().first().take(48), body.str("cwd"), body.str("seed")).slug)
            "lease_revoke" -> { lease = null; push("lease", obj()) }
            "lockcard", "capabilities", "face_key" -> phone(device)[verb] = body
            "drop_rule" -> rules.removeAll { it.str("id") == body.str("id") }
            // A clip with a dispatch is also said to that soul's chat.
            "clip" -> body["dispatch"]?.jsonPrimitive?.content?.let { to ->
                say(sayTarget("rv-soul-$to"), listOf("note", "content", "url").map(body::str).filter { it.isNotBlank() }.joinToString("\n"), device)
            }
            // Taken and kept in [writes]; nothing here acts on it.
            "reflect" -> Unit
            else -> throw Refused("unknown_verb")
        }
        return obj()
    }

    private fun changed(s: Session) {
        s.lastAt = stamp()
        push("rows", obj("rows" to listOf(row(s))))
    }

    /** A busy session queues the message; an idle one takes it as a turn. */
    private fun say(s: Session, text: String, device: String): JsonObject {
        s.says.add(text)
        if (s.state != "idle" || s.queue.isNotEmpty()) {
            val item = obj("id" to next("q"), "text" to text, "at" to stamp(), "from" to device)
            s.queue.add(item)
            pushQueue(s)
            changed(s)
            return obj("queued" to item.str("id"))
        }
        turn(s, text)
        return obj()
    }

    /** A finished turn: the prompt and a plain reply, pushed as one block. */
    private fun turn(s: Session, text: String) {
        val at = stamp()
        val reply = "Received: $text"
        val block = obj("id" to next("b"), "items" to listOf(
            obj("kind" to "prompt", "text" to text, "at" to at),
            obj("kind" to "reply", "text" to reply, "at" to at),
        ))
        s.blocks.add(block)
        s.said = reply
        s.handedBackRead = false
        push("blocks", obj("session" to s.id, "blocks" to listOf(block)))
        changed(s)
    }

    /** Delivers queued messages while the session is idle and its queue not paused. */
    private fun drain(s: Session) {
        if (s.queue.isEmpty()) return
        while (s.state == "idle" && !s.queuePaused && s.queue.isNotEmpty()) turn(s, s.queue.removeAt(0).str("text"))
        pushQueue(s)
    }

    private fun pushQueue(s: Session) =
        push("tail", obj("session" to s.id, "tail" to obj("queue" to s.queue, "queue_paused" to s.queuePaused)))

    private fun queueOp(s: Session, op: String, id: String): JsonObject {
        val item = s.queue.firstOrNull { it.str("id") == id }
        if (op in listOf("promote", "drop", "recall", "interrupt_and_send") && item == null) throw Refused("no_item")
        when (op) {
            "promote" -> { s.queue.remove(item); s.queue.add(0, item!!) }
            "drop", "recall" -> s.queue.remove(item)
            "clear" -> s.queue.clear()
            "pause" -> s.queuePaused = true
            "resume" -> s.queuePaused = false
            "interrupt_and_send" -> { s.queue.remove(item); s.state = "idle"; turn(s, item!!.str("text")) }
            else -> throw Refused("unknown_op")
        }
        if (op == "resume") drain(s) else pushQueue(s)
        changed(s)
        return obj("text" to item?.str("text").orEmpty())
    }

    /** A card the agent raises: it waits for an answer from a phone. */
    fun raiseCard(s: Session, tool: String, command: String, risk: String = "normal"): JsonObject {
        val id = next("c")
        val input = obj("command" to command).toString()
        val hash = MobileCrypto.json.parseToJsonElement(BelnenixMobile.nativeRequestHash(id, tool, command, s.cwd, input)).jsonObject["data"]!!.jsonPrimitive.content
        val card = obj("id" to id, "session_id" to s.id, "vendor" to s.vendor, "tool_name" to tool, "subject" to command, "cwd" to s.cwd,
            "where" to obj("cwd" to s.cwd), "body" to obj("command" to command), "risk" to risk,
            "buttons" to listOf(obj("id" to "allow_once", "label" to "Allow", "action" to "allow_once"), obj("id" to "deny", "label" to "Deny", "action" to "deny")),
            "created_at" to stamp(), "expires_at" to Instant.now().plusSeconds(600).toString(), "input_json" to input, "hash" to hash)
        cards[id] = card
        phones.forEach { (device, registered) ->
            val lockcard = registered["lockcard"]?.takeIf { it.bool("active") } ?: return@forEach
            val z = MobileCrypto.json.parseToJsonElement(BelnenixMobile.nativeSealLockcard(lockcard.str("key_b64"), obj("card" to card).toString())).jsonObject["data"]!!.jsonPrimitive.content
            pushes.add(device to obj("kind" to "card", "request_id" to id, "z" to z))
        }
        s.state = "waiting"
        push("card", obj("card" to card))
        changed(s)
        return card
    }

    /** A high-risk allow must carry the presence message signed with the phone's registered face key. */
    private fun answer(body: JsonObject, device: String) {
        val card = cards[body.str("card")] ?: throw Refused("no_card")
        if (card.str("risk") == "high" && body.str("action").startsWith("allow")) {
            val face = phones[device]?.get("face_key")?.str("pub_hex") ?: throw Refused("no_face_key")
            val message = BelnenixMobile.nativePresenceMessage(homeId, device, card.str("id"), card.str("hash"), card.str("expires_at"), body.str("button"))
            if (!verifyP256(face, message, body.str("presence_sig"))) throw Refused("presence_invalid")
        }
        cards.remove(card.str("id"))
        answers.add(JsonObject(body + ("device" to JsonPrimitive(device))))
        push("card_gone", obj("id" to card.str("id")))
        sessions[card.str("session_id")]?.let { s -> s.state = if (body.str("action") == "deny") "idle" else "running"; changed(s) }
    }

    fun grantLease(agent: String, apps: List<String>) {
        lease = obj("agent" to agent, "apps" to apps).also { push("lease", it) }
    }

    private companion object {
        const val RUNS_PAGE = 20
    }

    private fun verifyP256(pubHex: String, message: ByteArray, rawSigB64: String) = runCatching {
        val sec1 = MobileCrypto.unhex(pubHex)
        val params = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }.getParameterSpec(ECParameterSpec::class.java)
        val point = ECPoint(BigInteger(1, sec1.copyOfRange(1, 33)), BigInteger(1, sec1.copyOfRange(33, 65)))
        val key = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, params))
        Signature.getInstance("SHA256withECDSAinP1363Format").run { initVerify(key); update(message); verify(MobileCrypto.unb64(rawSigB64)) }
    }.getOrDefault(false)
}
