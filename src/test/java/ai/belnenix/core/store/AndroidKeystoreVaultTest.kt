package ai.belnenix.core.store

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
        assertEquals("seed-value", AndroidKeystoreVault(context).get("ed_seed_b64"))
        assertFalse(File(context.noBackupFilesDir, "belnenix_hardware_vault_v1.json").readText().contains("seed-value"))
    }
}
