// Stand-in for Google's OAuth: the consent page the browser opens at accounts.google.com ([consent])
// and the token endpoint (https://oauth2.googleapis.com/token) that trades a code and its PKCE
// verifier for an id token. The account stand-in checks id tokens through [verify], as the real
// service checks them against Google's keys.
package ai.belnenix.stubs.services

import ai.belnenix.stubs.nativelib.MobileCrypto
import ai.belnenix.stubs.nativelib.str
import java.net.URI
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

class GoogleOAuth : StandInServer() {
    private class Grant(val clientId: String, val redirectUri: String, val challenge: String, val email: String, val name: String)

    private val grants = mutableMapOf<String, Grant>()
    private val key = MobileCrypto.random(32)

    override val url get() = "$origin/token"

    /** The owner consents on the page [authUrl] shows; returns the redirect the browser hands the app. */
    @Synchronized fun consent(authUrl: String, email: String, name: String): String {
        val query = form(URI(authUrl).rawQuery)
        require(query["code_challenge_method"] == "S256" && query["response_type"] == "code") { "not a PKCE code request" }
        val code = newSecret()
        grants[code] = Grant(query.getValue("client_id"), query.getValue("redirect_uri"), query.getValue("code_challenge"), email, name)
        return "${query["redirect_uri"]}?code=$code"
    }

    override fun answer(call: Call): Reply {
        val form = form(call.body.decodeToString())
        val grant = grants.remove(form["code"])
        val verifier = form["code_verifier"].orEmpty()
        if (call.path != "/token" || grant == null || form["grant_type"] != "authorization_code" ||
            form["client_id"] != grant.clientId || form["redirect_uri"] != grant.redirectUri ||
            b64Url(MobileCrypto.sha256(verifier.toByteArray(Charsets.US_ASCII))) != grant.challenge
        ) {
            return Reply(400, buildJsonObject { put("error", "invalid_grant") }.toString())
        }
        val claims = buildJsonObject {
            put("iss", "https://accounts.google.com")
            put("aud", grant.clientId)
            put("sub", MobileCrypto.hex(MobileCrypto.sha256(grant.email.encodeToByteArray())).take(21))
            put("email", grant.email)
            put("email_verified", true)
            put("name", grant.name)
            put("exp", System.currentTimeMillis() / 1000 + 3600)
        }
        val unsigned = b64Url("""{"alg":"HS256","typ":"JWT"}""".encodeToByteArray()) + "." + b64Url(claims.toString().encodeToByteArray())
        return ok { put("id_token", "$unsigned.${b64Url(mac(unsigned))}"); put("token_type", "Bearer"); put("expires_in", 3599) }
    }

    /** The claims of an id token this stand-in signed for [audience], or null. */
    @Synchronized fun verify(idToken: String, audience: String): JsonObject? {
        val parts = idToken.split('.')
        if (parts.size != 3) return null
        val sig = runCatching { Base64.getUrlDecoder().decode(parts[2]) }.getOrNull() ?: return null
        if (!MessageDigest.isEqual(sig, mac("${parts[0]}.${parts[1]}"))) return null
        val claims = MobileCrypto.json.parseToJsonElement(Base64.getUrlDecoder().decode(parts[1]).decodeToString()).jsonObject
        val live = claims["exp"]?.jsonPrimitive?.long?.let { it * 1000 > System.currentTimeMillis() } == true
        return claims.takeIf { live && it.str("aud") == audience }
    }

    private fun mac(text: String): ByteArray = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(text.encodeToByteArray()) }
    private fun b64Url(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
