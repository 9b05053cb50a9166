/*
 * Checks that AndroidKeystoreVault persists values to a file in the no-backup directory that a new
 * vault can read back, that the file does not hold the value as plain text, and that a put which
 * fails because the keystore provider is missing does not lose what was already stored.
 */
package ai.belnenix.core.store

import java.io.File
import java.security.Security
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AndroidKeystoreVaultTest {
    @Test fun valueIsReadBackByANewVaultOnTheSameStorage() {
        val context = RuntimeEnvironment.getApplication()
        AndroidKeystoreVault(context).put("ed_seed_b64", "seed-value")
        // A second instance reads the value, so it comes from storage and not from the first
        // instance's memory.
        assertEquals("seed-value", AndroidKeystoreVault(context).get("ed_seed_b64"))
        // The plaintext must not appear in the file the vault writes.
        assertFalse(File(context.noBackupFilesDir, "belnenix_hardware_vault_v1.json").readText().contains("seed-value"))
    }

    /** The keystore failing for a moment while the vault loads costs no stored secret. */
    @Test fun aKeystoreFailingWhileLoadingLosesNothing() {
        val context = RuntimeEnvironment.getApplication()
        AndroidKeystoreVault(context).put("ed_seed_b64", "seed-value")
        val vault = AndroidKeystoreVault(context)
        val keystore = Security.getProvider("AndroidKeyStore")
        // Security providers are global to the JVM, so the provider is removed only between these
        // lines and then put back.
        Security.removeProvider("AndroidKeyStore")
        // With no provider, put fails instead of writing.
        assertTrue(runCatching { vault.put("mode", "DEMO") }.isFailure)
        Security.addProvider(keystore)
        vault.put("mode", "DEMO")
        // A new vault still reads the seed, so the failed put did not overwrite the stored file.
        assertEquals("seed-value", AndroidKeystoreVault(context).get("ed_seed_b64"))
    }
}
