package ai.belnenix.app

import ai.belnenix.core.store.AccountManager
import ai.belnenix.stubs.services.ServiceStandIns
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.net.HttpURLConnection
import java.net.URL
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The sync sheet shows this phone's home's use on the data server; its own class, so its own JVM. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class SyncStorageJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun theSyncSheetShowsStorageUse() {
        launchMain()
        rule.onNodeWithText("Start with this phone").performClick()
        rule.onNodeWithText("Get started").performClick()
        // The new home's recovery key shows first.
        rule.onNodeWithText("Done").performClick()
        rule.onNodeWithText("Me").performClick()
        rule.onNodeWithText("Sign in").performClick()
        // Signing in binds this phone's home to the account, so the data server takes its device's calls.
        rule.signInByMail(services.account, "ann@example.com")
        rule.onNodeWithText("Done").performClick()
        // A synced file of 1.5 KB lands on the data server.
        val path = "/homes/${appStore.account.snapshot!!.boundHomeIds.single()}/files/notes/a.md"
        val put = URL(services.pds.url + path).openConnection() as HttpURLConnection
        put.requestMethod = "PUT"
        put.doOutput = true
        put.setRequestProperty("Authorization", AccountManager.signPdsHeader(appStore.identity, "PUT", path, ByteArray(1536), System.currentTimeMillis()))
        put.outputStream.use { it.write(ByteArray(1536)) }
        check(put.responseCode == 200)
        rule.onNodeWithText("Connection & Sync").performClick()
        rule.shows("1.5 KB / 256 MB")
    }

    companion object {
        // AccountManager reads the service addresses when the application's store is built, before the test runs.
        private lateinit var services: ServiceStandIns

        @JvmStatic @BeforeClass fun startServices() { services = ServiceStandIns.start() }

        @JvmStatic @AfterClass fun stopServices() = services.stop()
    }
}
