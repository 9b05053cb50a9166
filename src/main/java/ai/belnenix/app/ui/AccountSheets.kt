/*
 * Builds the account sheet from an AccountManager, which holds all account state and makes every
 * call; the composables here only read its fields and forward taps. AccountSheetContent refreshes
 * once on entry. It shows the signed-in view only when isLoggedIn is true and a snapshot is
 * present; otherwise it shows SignInContent. SignInContent runs a two-stage flow, entry then code,
 * kept in local state. It shares the redeem draft with the signed-in view, so a code typed before
 * sign-in goes along with it. planDetail turns the snapshot and storage usage into the display
 * strings PlanCard draws.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixGitHubGlyph
import ai.belnenix.core.design.BelnenixGoogleGlyph
import ai.belnenix.core.design.BelnenixKeycapButton
import ai.belnenix.core.design.BelnenixPalette
import ai.belnenix.core.design.BelnenixPrimaryButton
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.design.OverlayController
import ai.belnenix.core.design.belnenixSurface
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.AccountManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** Sign-in screen stages. */
internal enum class AndroidAuthStage { ENTRY, OTP }

/** Display values for one plan. */
internal data class AndroidPlanDetail(
    val id: String,
    val title: String,
    val tagline: String,
    val credits: String,
    val dollarHint: String,
    val scenesValue: String,
    val dataSyncValue: String,
    val mediaSyncValue: String,
    val maxHomesValue: String,
)

/**
 * The account sheet: signed out, sign in by e-mail code, Google or GitHub (a redeem code may ride
 * along); signed in, the plan and credits, redeem, sign out and delete.
 */
@Composable
internal fun ColumnScope.AccountSheetContent(account: AccountManager, overlay: OverlayController, onDone: () -> Unit) {
    val p = BelnenixTheme.p
    /**
     * Keyed on Unit, so the refresh runs once when the sheet enters composition, not on each
     * recomposition.
     */
    LaunchedEffect(Unit) { account.refresh() }
    val snap = account.snapshot
    /**
     * A logged-in flag without a snapshot yet still shows the generic title, and the sign-in view
     * below.
     */
    BasicText(
        if (account.isLoggedIn && snap != null) snap.primaryTitle else localizedText("Belnenix Account", "Belnenix 账号"),
        style = BelnenixTheme.t.headline.copy(color = p.text),
    )
    BasicText(account.summarySubtitle, style = BelnenixTheme.t.footnote.copy(color = p.secondary))
    account.statusBanner?.let { BasicText(it, style = BelnenixTheme.t.footnoteMedium.copy(color = p.green)) }
    account.lastError?.let { BasicText(it, style = BelnenixTheme.t.footnoteMedium.copy(color = p.amber)) }
    Spacer(Modifier.height(12.dp))
    /**
     * The redeem draft is held here, above both views, so it lives through the switch from
     * signed-out to signed-in; the Redeem button clears it from inside redeemCode's callback.
     */
    val redeemDraft = remember { mutableStateOf("") }
    if (account.isLoggedIn && snap != null) {
        PlanCard(planDetail(account, snap), p)
        Spacer(Modifier.height(12.dp))
        if (account.androidRedeemEnabled) {
            MeField(redeemDraft, localizedText("Redeem code (RVX-…)", "兑换码 (RVX-…)"))
            Spacer(Modifier.height(8.dp))
            BelnenixKeycapButton(label = localizedText("Redeem", "兑换"), modifier = Modifier.fillMaxWidth(), onClick = {
                account.redeemCode(redeemDraft.value) { redeemDraft.value = "" }
            })
            Spacer(Modifier.height(8.dp))
        }
        BelnenixKeycapButton(label = localizedText("Sign out", "退出登录"), modifier = Modifier.fillMaxWidth(), onClick = { account.logout() })
        Spacer(Modifier.height(8.dp))
        // Only the confirm action of the overlay dialog calls deleteAccount, which is handed
        // onDone; the button itself only opens the dialog.
        BelnenixPrimaryButton(label = localizedText("Delete account", "注销账号"), destructive = true, modifier = Modifier.fillMaxWidth(), onClick = {
            overlay.showConfirm(
                title = localizedText("Delete your account?", "注销账号？"),
                body = localizedText("Your account, plan and credits are deleted. This cannot be undone.", "账号、方案与积分将被删除，且无法恢复。"),
                confirmLabel = localizedText("Delete", "注销"),
                destructive = true,
                onConfirm = { account.deleteAccount(onDone) },
            )
        })
    } else {
        SignInContent(account, redeemDraft, p)
    }
    Spacer(Modifier.height(12.dp))
    BelnenixKeycapButton(label = localizedText("Done", "完成"), onClick = onDone, modifier = Modifier.fillMaxWidth())
}

/**
 * Sign-in by e-mail code in two stages, with the Google and GitHub buttons drawn only when the
 * manager reports them available. Stage, e-mail and code are remembered here, so they start over
 * whenever this composable leaves composition, for example once the signed-in view replaces it.
 */
@Composable
private fun SignInContent(account: AccountManager, redeemDraft: MutableState<String>, p: BelnenixPalette) {
    val context = LocalContext.current
    var stage by remember { mutableStateOf(AndroidAuthStage.ENTRY) }
    val email = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    // A blank draft becomes null, so the providers and verification get no redeem code rather than
    // an empty one.
    val redeem = redeemDraft.value.takeIf { it.isNotBlank() }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        when (stage) {
            AndroidAuthStage.ENTRY -> {
                MeField(email, localizedText("E-mail", "邮箱"))
                // The stage moves to OTP only inside sendOtp's callback, not on the tap itself;
                // the button is disabled while account.busy is true.
                BelnenixPrimaryButton(label = localizedText("Send code", "发送验证码"), enabled = !account.busy, modifier = Modifier.fillMaxWidth(), onClick = {
                    account.sendOtp(email.value) { stage = AndroidAuthStage.OTP }
                })
                if (account.oauthGoogleAvailable) {
                    ProviderButton(localizedText("Continue with Google", "使用 Google 登录"), { BelnenixGoogleGlyph(size = 17.dp) }, p) {
                        account.startGoogleSignIn(context, redeem)
                    }
                }
                if (account.oauthGitHubAvailable) {
                    ProviderButton(localizedText("Continue with GitHub", "使用 GitHub 登录"), { BelnenixGitHubGlyph(color = p.text, size = 17.dp) }, p) {
                        account.startGitHubSignIn(context, redeem)
                    }
                }
                if (account.androidRedeemEnabled) MeField(redeemDraft, localizedText("Redeem code (optional)", "兑换码（可选）"))
            }
            AndroidAuthStage.OTP -> {
                // Shows the e-mail trimmed; the state itself keeps what was typed and is still
                // there after Change e-mail.
                BasicText(localizedText("Code sent to ${email.value.trim()}", "验证码已发往 ${email.value.trim()}"), style = BelnenixTheme.t.footnote.copy(color = p.secondary))
                MeField(code, localizedText("6-digit code", "6 位验证码"))
                // Verification passes the e-mail, the code and the optional redeem code; the code
                // field is cleared in the callback.
                BelnenixPrimaryButton(label = localizedText("Verify", "验证"), enabled = !account.busy, modifier = Modifier.fillMaxWidth(), onClick = {
                    account.verifyOtpLogin(email.value, code.value, redeem) { code.value = "" }
                })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The label counts down cooldownSecs, and the tap does nothing until it
                    // reaches 0. For example, at 12 it reads "Resend in 12s" and ignores taps.
                    // This resend passes no callback, so the stage stays at OTP.
                    BelnenixKeycapButton(
                        label = if (account.cooldownSecs > 0) localizedText("Resend in ${account.cooldownSecs}s", "${account.cooldownSecs} 秒后重发")
                            else localizedText("Resend", "重新发送"),
                        modifier = Modifier.weight(1f),
                        onClick = { if (account.cooldownSecs == 0) account.sendOtp(email.value) },
                    )
                    // Going back keeps the typed e-mail and any code already entered.
                    BelnenixKeycapButton(label = localizedText("Change e-mail", "更换邮箱"), modifier = Modifier.weight(1f), onClick = { stage = AndroidAuthStage.ENTRY })
                }
            }
        }
    }
}

/** A keycap with a provider's mark before its label. */
@Composable
private fun ProviderButton(label: String, glyph: @Composable () -> Unit, p: BelnenixPalette, onClick: () -> Unit) {
    // The whole row is the tap target; the glyph and label are centred together, 8 dp apart.
    val shape = RoundedCornerShape(14.dp)
    Row(
        Modifier.fillMaxWidth().heightIn(min = BelnenixTheme.m.keyHeight).background(p.keycap, shape)
            .border(BelnenixTheme.m.hairline, p.tileEdge, shape).clickable(onClick = onClick).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        glyph()
        BasicText(label, style = BelnenixTheme.t.bodyStrong.copy(color = p.text))
    }
}

/** The signed-in plan from the snapshot and the data server's usage; the service sends no price, scene or home-limit figures. */
private fun planDetail(account: AccountManager, snap: AccountManager.AccountSnapshot): AndroidPlanDetail {
    // Storage usage comes from account.pdsUsage, apart from the snapshot; each figure is shown as
    // used / quota through formatBytes.
    val usage = account.pdsUsage
    return AndroidPlanDetail(
        id = account.effectivePlan,
        title = AccountManager.planTitle(account.effectivePlan),
        tagline = AccountManager.formatExpiry(snap.exp, snap.lifetime),
        credits = "${snap.aiCreditsUsed} / ${snap.aiCreditsLimit} · " + AccountManager.formatReset(snap.aiResetAt),
        dollarHint = "",
        scenesValue = "",
        dataSyncValue = AccountManager.formatBytes(usage.bytes) + " / " + AccountManager.formatBytes(usage.quota),
        mediaSyncValue = AccountManager.formatBytes(usage.mediaBytes) + " / " + AccountManager.formatBytes(usage.mediaQuota),
        maxHomesValue = "",
    )
}

@Composable
private fun PlanCard(plan: AndroidPlanDetail, p: BelnenixPalette) {
    // Only the title, the tagline and three rows (credits and the two storage figures) are drawn;
    // the other plan fields are not read here.
    Column(Modifier.fillMaxWidth().belnenixSurface(radius = 18.dp).padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        BasicText(plan.title, style = BelnenixTheme.t.bodyStrong.copy(color = p.text))
        BasicText(plan.tagline, style = BelnenixTheme.t.footnote.copy(color = p.secondary))
        listOf(
            localizedText("AI credits", "AI 积分") to plan.credits,
            localizedText("Synced data", "同步数据") to plan.dataSyncValue,
            localizedText("Media", "媒体") to plan.mediaSyncValue,
        ).forEach { (label, value) ->
            Row(Modifier.fillMaxWidth()) {
                BasicText(label, Modifier.weight(1f), style = BelnenixTheme.t.footnote.copy(color = p.secondary))
                BasicText(value, style = BelnenixTheme.t.footnoteMedium.copy(color = p.text))
            }
        }
    }
}
