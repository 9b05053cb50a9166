package ai.belnenix.app

import ai.belnenix.stubs.services.AccountService
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput

/** Waits until some node shows [text]. */
internal fun ComposeTestRule.shows(text: String) = waitUntil(15_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

/** From the open account sheet, signs in with the code the account stand-in mailed to [email]. */
internal fun ComposeTestRule.signInByMail(account: AccountService, email: String) {
    onAllNodes(hasSetTextAction()).onFirst().performTextInput(email)
    onNodeWithText("Send code").performClick()
    shows("6-digit code")
    onNode(hasSetTextAction()).performTextInput(account.mailedCode(email)!!)
    onNodeWithText("Verify").performClick()
    // The banner comes once the home is bound and its storage use fetched.
    shows("Signed in to Belnenix")
}
