package ai.belnenix.core.store

import ai.belnenix.app.await
import ai.belnenix.stubs.services.ServiceStandIns
import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Sign-in, plan, storage and solo replies through the store, against the stand-ins in stubs/services. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountAndSoloTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val services = ServiceStandIns.start()
    private val http = OkHttpClient.Builder().followRedirects(false).build()

    @After fun stop() = services.stop()

    private fun waitFor(done: () -> Boolean) = await("the stand-ins", timeoutMs = 15_000, check = done)

    private fun soloStore() = HomeStore(app).apply { startSoloOnPhone() }

    @Test fun emailCodeSignInThenRedeemShowsThePlanAndStorageThenSignOut() {
        val store = soloStore()
        val account = store.account
        account.sendOtp("Ann@Example.com ")
        waitFor { account.statusBanner != null }
        account.verifyOtpLogin("ann@example.com", "wrong", null) {}
        waitFor { account.lastError != null }
        assertEquals("That code is not right or has expired", account.lastError)
        assertFalse(account.isLoggedIn)

        account.verifyOtpLogin("ann@example.com", services.account.mailedCode("ann@example.com")!!, null) {}
        waitFor { account.statusBanner == "Signed in to Belnenix" }
        assertEquals("ann", account.snapshot!!.primaryTitle)
        // Signing in bound this phone's home, so the data server takes its signed calls.
        val path = "/homes/${account.snapshot!!.boundHomeIds.single()}/files/notes/a.md"
        val auth = AccountManager.signPdsHeader(store.identity, "PUT", path, ByteArray(1536), System.currentTimeMillis())!!
        http.newCall(Request.Builder().url(services.pds.url + path).header("Authorization", auth).put(ByteArray(1536).toRequestBody()).build()).execute().close()

        account.redeemCode("code: " + services.account.issueCode("pro"))
        waitFor { account.statusBanner == "Code redeemed · Pro is active" }
        assertEquals("pro", account.effectivePlan)
        assertEquals(1500, account.snapshot!!.aiCreditsLimit)
        assertEquals(1536L, account.pdsUsage.bytes)
        assertEquals(20L shl 30, account.pdsUsage.quota)
        assertTrue(account.summarySubtitle.endsWith("Sync 1.5 KB / 20 GB"))

        account.logout()
        assertFalse(account.isLoggedIn)
        waitFor { services.account.accounts() == mapOf("ann@example.com" to 0) }
    }

    @Test fun googleAndGitHubRedirectsSignInAndDeleteRemovesTheAccount() {
        val account = soloStore().account
        runBlocking { account.refreshSuspend() }
        assertTrue(account.oauthGitHubAvailable)

        account.startGoogleSignIn(app)
        val consent = shadowOf(app).nextStartedActivity.data.toString()
        account.handleOAuthRedirect(Uri.parse(services.google.consent(consent, "bo@example.com", "Bo")))
        waitFor { account.statusBanner == "Signed in with Google" }
        assertEquals(listOf("google"), account.snapshot!!.authProviders)
        account.logout()

        account.startGitHubSignIn(app)
        val start = shadowOf(app).nextStartedActivity.data.toString()
        val redirect = http.newCall(Request.Builder().url(start).build()).execute().use { it.header("Location")!! }
        account.handleOAuthRedirect(Uri.parse(redirect))
        waitFor { account.statusBanner == "Signed in with GitHub" }
        assertEquals("octocat", account.snapshot!!.primaryTitle)

        account.deleteAccount()
        waitFor { !account.isLoggedIn }
        assertEquals(setOf("bo@example.com"), services.account.accounts().keys)
    }

    @Test fun soloChatGetsItsReplyFromTheOwnersModelEndpoint() {
        val store = soloStore()
        store.addComputeSource(ComputeSourceConfig("mine", "My endpoint", "anthropic", services.model.url, "stand-in-1"), services.model.apiKey)
        var session = ""
        store.launchNewSession("claude", "", "tell me about tides") { session = it }
        waitFor { store.streams[session]!!.blockItems.values.flatten().any { it is StreamItem.AssistantProse } }
        val reply = store.streams[session]!!.blockItems.values.flatten().filterIsInstance<StreamItem.AssistantProse>().single()
        assertEquals("You wrote 4 words. Backwards: tides about me tell", reply.markdown)
    }
}
