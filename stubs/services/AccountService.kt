// Stand-in for the account service (https://accounts.example/account), as AccountManager calls it:
// capability flags, sign-in by e-mail code, by a Google id token and by a GitHub ticket, the profile
// with plan and AI credits, redeem codes, home binding, sign-out and deletion. All state is in memory.
package ai.belnenix.stubs.services

import ai.belnenix.core.store.AccountManager
import ai.belnenix.stubs.nativelib.MobileCrypto
import ai.belnenix.stubs.nativelib.str
import java.security.SecureRandom
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class AccountService(
    private val google: GoogleOAuth,
    private val googleClientId: String = AccountManager.DEFAULT_GOOGLE_IOS_CLIENT_ID,
) : StandInServer() {
    /** The GitHub user signed in at GitHub in the browser, whom the GitHub start hands a ticket. */
    var githubLogin = "octocat"

    private class User(val id: String, val email: String, val name: String) {
        var plan = "free"
        var exp: Long? = null
        var bonusCredits = 0
        val methods = linkedSetOf<String>()
        val currentPlan get() = if ((exp ?: Long.MAX_VALUE) > System.currentTimeMillis()) plan else "free"
    }
    private class Home(val userId: String, var label: String, val devices: MutableMap<String, ByteArray> = mutableMapOf())
    private class Code(val plan: String, val days: Int, val credits: Int, var used: Boolean = false)

    private val users = mutableMapOf<String, User>()
    /** "email:…", "google:…", "github:…" to a user id. */
    private val identities = mutableMapOf<String, String>()
    private val tokens = mutableMapOf<String, String>()
    private val mailedCodes = mutableMapOf<String, String>()
    /** A GitHub ticket to the GitHub login and the user it links to, if linking. */
    private val tickets = mutableMapOf<String, Pair<String, String?>>()
    private val codes = mutableMapOf<String, Code>()
    private val homes = mutableMapOf<String, Home>()
    private val random = SecureRandom()

    override val url get() = "$origin/account"

    /** The last code mailed to [email] (it is also printed, for a host to read). */
    @Synchronized fun mailedCode(email: String): String? = mailedCodes[email.trim().lowercase()]

    /** A new redeem code for a plan ("pro", "max") of [days] days, or for [credits] AI credits (plan "credits"). */
    @Synchronized fun issueCode(plan: String, days: Int = 30, credits: Int = 0): String {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val groups = List(3) { String(CharArray(4) { alphabet[random.nextInt(alphabet.length)] }) }
        codes["RVX" + groups.joinToString("")] = Code(plan, days, credits)
        return "RVX-" + groups.joinToString("-")
    }

    /** The e-mail addresses of the accounts that exist, and how many sessions each has. */
    @Synchronized fun accounts(): Map<String, Int> = users.values.associate { user -> user.email to tokens.values.count { it == user.id } }

    /** The device key a home bound to an account lists, for the data server's signature check. */
    @Synchronized fun deviceKey(homeId: String, deviceId: String): ByteArray? = homes[homeId]?.devices?.get(deviceId)

    /** The plan and its expiry of the account a home is bound to. */
    @Synchronized fun planOfHome(homeId: String): Pair<String, Long?> =
        homes[homeId]?.let { users[it.userId] }?.let { it.currentPlan to it.exp } ?: ("free" to null)

    override fun answer(call: Call): Reply {
        val body = call.json
        val user = call.header("Authorization")?.removePrefix("Bearer ")?.let(tokens::get)?.let(users::get)
        return when (call.method + " " + call.path.removePrefix("/account")) {
            "GET /healthz" -> ok {
                put("ok", true)
                put("android_redeem_enabled", true)
                putJsonObject("oauth") { put("google", true); put("github", true); put("google_ios_client_id", googleClientId) }
            }
            "POST /v1/auth/email/send" -> {
                val email = body.str("email").trim().lowercase()
                if (!Regex("[^@\\s]+@[^@\\s]+\\.[a-z]{2,}").matches(email)) return fail(400, "This e-mail address is not valid")
                val code = String(CharArray(6) { '0' + random.nextInt(10) })
                mailedCodes[email] = code
                println("[account stand-in] sign-in code for $email: $code")
                ok { put("sent", true); put("cooldown_secs", 60) }
            }
            "POST /v1/auth/email/verify" -> {
                val email = body.str("email").trim().lowercase()
                if (mailedCodes[email] == null || mailedCodes[email] != body.str("code")) return fail(400, "That code is not right or has expired")
                mailedCodes.remove(email)
                signIn("email:$email", email, email.substringBefore('@'), "email", body)
            }
            "POST /v1/auth/google" -> {
                val claims = google.verify(body.str("id_token"), googleClientId) ?: return fail(401, "Google did not confirm this sign-in")
                signIn("google:" + claims.str("sub"), claims.str("email"), claims.str("name"), "google", body)
            }
            "GET /v1/auth/github/start" -> {
                val redirect = call.query["redirect_uri"] ?: return fail(400, "redirect_uri is missing")
                val ticket = newSecret()
                tickets[ticket] = githubLogin to call.query["link_token"]?.let(tokens::get)
                Reply(302, "{}", location = "$redirect?ticket=$ticket")
            }
            "POST /v1/auth/oauth/exchange" -> {
                val (login, linkTo) = tickets.remove(body.str("ticket")) ?: return fail(400, "This sign-in link has expired. Try again.")
                val linking = linkTo?.let(users::get)
                if (linking == null) return signIn("github:$login", "$login@users.noreply.github.com", login, "github", body)
                link(linking, "github:$login") ?: profile(linking) { put("linked_only", true) }
            }
            else -> if (user == null) fail(401, "Sign in again") else signedIn(user, call, body)
        }
    }

    private fun signedIn(user: User, call: Call, body: JsonObject): Reply = when (call.method + " " + call.path.removePrefix("/account")) {
        "GET /v1/me" -> profile(user)
        "POST /v1/me/oauth/google" -> {
            val claims = google.verify(body.str("id_token"), googleClientId)
            if (claims == null) fail(401, "Google did not confirm this account") else link(user, "google:" + claims.str("sub")) ?: profile(user)
        }
        "POST /v1/codes/redeem" -> {
            val bind = body["bind_home"]?.jsonObject
            val code = codes[body.str("code")]
            bind?.let { bind(user, it) } ?: redeem(user, body.str("code")) ?: profile(user) {
                putJsonObject("redeemed") { put("plan", code!!.plan); put("bonus_credits", code.credits) }
            }
        }
        "POST /v1/homes/bind" -> bind(user, body) ?: profile(user)
        "POST /v1/auth/logout" -> {
            tokens.remove(call.header("Authorization")!!.removePrefix("Bearer "))
            ok {}
        }
        "POST /v1/account/delete" -> if (body.str("confirm") != "DELETE") fail(400, "Confirm the deletion") else {
            users.remove(user.id)
            listOf(identities, tokens).forEach { map -> map.values.removeAll { it == user.id } }
            homes.values.removeAll { it.userId == user.id }
            ok { put("deleted", true) }
        }
        else -> fail(404, "No such call")
    }

    /** Finds or makes the user of an identity, applies a redeem code sent along, and opens a session. */
    private fun signIn(identity: String, email: String, name: String, method: String, body: JsonObject): Reply {
        val user = identities[identity]?.let(users::get) ?: User(newSecret(), email, name).also {
            users[it.id] = it
            identities[identity] = it.id
        }
        user.methods += method
        body.str("redeem_code").takeIf { it.isNotEmpty() }?.let { code -> redeem(user, code)?.let { return it } }
        val token = newSecret()
        tokens[token] = user.id
        return profile(user) { put("token", token) }
    }

    private fun link(user: User, identity: String): Reply? {
        if (identities[identity].let { it != null && it != user.id }) return fail(409, "That account already belongs to another Belnenix account")
        identities[identity] = user.id
        user.methods += identity.substringBefore(':')
        return null
    }

    /** Null once the code is applied, else the refusal. */
    private fun redeem(user: User, raw: String): Reply? {
        val code = codes[raw] ?: return fail(404, "This code does not exist")
        if (code.used) return fail(409, "This code has already been used")
        code.used = true
        if (code.plan == "credits") {
            user.bonusCredits += code.credits
        } else {
            // Days on the plan already held are added to what is left of it.
            val now = System.currentTimeMillis()
            val from = if (user.currentPlan == code.plan) maxOf(user.exp ?: now, now) else now
            user.exp = from + code.days * 86_400_000L
            user.plan = code.plan
        }
        return null
    }

    /** Null once the home is bound to the user, else the refusal; the payload is signed by the device. */
    private fun bind(user: User, bind: JsonObject): Reply? {
        val homeId = bind.str("home_id")
        val device = bind.str("device_id")
        val edPub = runCatching { MobileCrypto.unhex(bind.str("device_ed_pub")) }.getOrNull()
        val ts = bind["ts"]?.jsonPrimitive?.longOrNull
        val message = "belnenix-account-bind-v1\n${user.id}\n$homeId\n$ts".encodeToByteArray()
        if (edPub == null || ts == null || MobileCrypto.deviceIdOf(edPub) != device || !MobileCrypto.verify(edPub, message, bind.str("sig"))) {
            return fail(400, "This binding is not signed by the device")
        }
        val home = homes.getOrPut(homeId) { Home(user.id, bind.str("label")) }
        if (home.userId != user.id) return fail(409, "This home is bound to another account")
        home.label = bind.str("label")
        home.devices[device] = edPub
        return null
    }

    private fun profile(user: User, extra: JsonObjectBuilder.() -> Unit = {}) = ok {
        val plan = user.currentPlan
        putJsonObject("user") { put("id", user.id); put("email", user.email); put("display_name", user.name) }
        putJsonObject("subscription") {
            put("plan", plan)
            put("quota", quota(plan))
            put("media_quota", quota(plan) / 2)
            if (plan != "free") put("exp", user.exp)
        }
        putJsonObject("ai_quota") { put("credits_used", 0); put("credits_limit", PLAN_CREDITS.getValue(plan) + user.bonusCredits) }
        putJsonArray("homes") {
            homes.filterValues { it.userId == user.id }.forEach { (id, home) -> addJsonObject { put("home_id", id); put("label", home.label) } }
        }
        putJsonArray("auth_methods") { user.methods.forEach { addJsonObject { put("kind", it) } } }
        extra()
    }

    companion object {
        private val PLAN_CREDITS = mapOf("free" to 100, "pro" to 1500, "max" to 8000)

        /** The data server's quota of a plan. */
        fun quota(plan: String): Long = when (plan) {
            "max" -> 200L shl 30
            "pro" -> 20L shl 30
            else -> 256L shl 20
        }
    }
}
