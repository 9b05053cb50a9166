/*
 * Covers AccountManager's plan normalisation from a cached snapshot, pulling redeem codes out of
 * free text and formatting them, and the byte formatting used in the signed-out subtitle.
 */
package ai.belnenix.core.store

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AccountManagerTest {
    /**
     * The identity provider throws, so any code path that needs an identity fails the test; each
     * manager gets its own coroutine scope on a new Job.
     */
    private fun manager(vault: SecretVault = MemorySecretVault()) = AccountManager(
        vault = vault,
        identityProvider = { error("no identity in these tests") },
        homeIdProvider = { null },
        homeLabelProvider = { null },
        scope = CoroutineScope(Job()),
    )

    @Test fun cachedPlanIsNormalized() {
        // The vault is seeded with a token and a cached account snapshot.
        val vault = MemorySecretVault(mapOf(
            "account_token_v1" to "tok",
            "account_snapshot_v1" to """{"plan":" MAX "}""",
        ))
        // " MAX " from the snapshot is trimmed and lowercased to "max".
        assertEquals("max", manager(vault).effectivePlan)
        // A plan name that is not recognised falls back to "free".
        assertEquals("free", AccountManager.normalizePlan("team"))
        assertEquals("Pro", AccountManager.planTitle("PRO"))
    }

    @Test fun redeemCodeIsFoundInFreeText() {
        // The "rvx" prefix is matched in any case, with hyphens or spaces between groups, and
        // returned in uppercase with no separators.
        assertEquals("RVXAB12CD34EF56", AccountManager.extractRedeemCode("your code: rvx-ab12 cd34-ef56, enjoy"))
        // One group after the prefix is too short to count as a code.
        assertNull(AccountManager.extractRedeemCode("RVX-AB12"))
        assertNull(AccountManager.extractRedeemCode("XYZ-AB12-CD34"))
        // Formatting splits the code into groups of four after the prefix: RVX-AB12-CD34-EF56.
        assertEquals("RVX-AB12-CD34-EF56", AccountManager.formatRedeemCode("rvx ab12cd34ef56"))
    }

    @Test fun signedOutSubtitleFormatsBytes() {
        // When signed out, the subtitle shows zero usage against a quota of 256 MB.
        assertEquals("Sign in for Belnenix Cloud credits \u00b7 Sync 0 B / 256 MB", manager().summarySubtitle)
        // Units are binary: 1536 / 1024 = 1.5 KB, and 2 shl 30 gives exactly 2 GB with no decimal.
        assertEquals("1.5 KB", AccountManager.formatBytes(1536))
        assertEquals("2 GB", AccountManager.formatBytes(2L shl 30))
        // Anything below 1024 stays in bytes.
        assertEquals("1023 B", AccountManager.formatBytes(1023))
    }
}
