// Stand-in for the personal data server (https://pds.example): the files a home syncs and their use
// against the plan of the account the home is bound to. Every call must carry the header
// `Belnenix <device>.<ts>.<sig>` that AccountManager.signPdsHeader makes, signed by a device the
// account service has bound to that home.
package ai.belnenix.stubs.services

import ai.belnenix.stubs.nativelib.MobileCrypto
import java.nio.ByteBuffer
import kotlin.math.abs
import kotlinx.serialization.json.put

class PersonalDataServer(private val account: AccountService) : StandInServer() {
    /** Home id to file path to size in bytes. */
    private val files = mutableMapOf<String, MutableMap<String, Int>>()

    override fun answer(call: Call): Reply {
        // "/homes/{home}/usage" or "/homes/{home}/files/{path}"
        val parts = call.path.split('/')
        if (parts.size < 4 || parts[1] != "homes") return fail(404, "No such call")
        val homeId = parts[2]
        if (!signedByHomeDevice(call, homeId)) return fail(401, "Not signed by a device of this home")
        val homeFiles = files.getOrPut(homeId) { mutableMapOf() }
        return when (call.method + " " + parts[3]) {
            "GET usage" -> {
                val (plan, exp) = account.planOfHome(homeId)
                ok {
                    put("bytes", homeFiles.values.sumOf { it.toLong() })
                    put("media_bytes", homeFiles.filterKeys { it.startsWith("media/") }.values.sumOf { it.toLong() })
                    put("quota", AccountService.quota(plan))
                    put("media_quota", AccountService.quota(plan) / 2)
                    put("plan", plan)
                    exp?.let { put("plan_exp", it) }
                }
            }
            "PUT files" -> {
                homeFiles[parts.drop(4).joinToString("/")] = call.body.size
                ok { put("bytes", homeFiles.values.sumOf { it.toLong() }) }
            }
            else -> fail(404, "No such call")
        }
    }

    private fun signedByHomeDevice(call: Call, homeId: String): Boolean {
        val (device, ts, sig) = call.header("Authorization")?.removePrefix("Belnenix ")?.split('.')?.takeIf { it.size == 3 } ?: return false
        val key = account.deviceKey(homeId, device) ?: return false
        val millis = ts.toLongOrNull() ?: return false
        if (abs(System.currentTimeMillis() - millis) > 300_000) return false
        val message = "belnenix-pds-v1".encodeToByteArray() + MobileCrypto.framed(call.method, call.pathAndQuery) +
            ByteBuffer.allocate(8).putLong(millis).array() + MobileCrypto.sha256(call.body)
        return MobileCrypto.verify(key, message, sig)
    }
}
