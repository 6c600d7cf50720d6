/*
 * Sets out the values the wallet-ownership flow returns and uploads, the entry point that chooses
 * a proof screen, and the layout pieces those screens share. The entry point resolves a localized
 * title through stringResource and passes it, wrapped with the controller, to the chosen screen.
 * Each screen frames itself in WalletOwnershipScaffold, falls back to InitiationError with a retry
 * when starting fails, and shows server-provided values in WalletOwnershipValueCard.
 */
package me.didit.sdk.walletownership.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager
import me.didit.sdk.walletownership.WalletOwnershipController
import me.didit.sdk.walletownership.WalletProofMethod

/**
 * Only handoffToken and status are required. As a data class, results compare by value, so
 * WalletOwnershipResult(token, "pending") equals any result with that token, status pending and
 * every other field null.
 */
data class WalletOwnershipResult(
    val handoffToken: String,
    val status: String,
    val method: String? = null,
    val walletAddress: String? = null,
    val walletHash: String? = null,
    val chain: String? = null,
    val ageBand: String? = null,
    val ageVerifiedCohort: String? = null,
    val referenceId: String? = null,
)

/**
 * Keeps the picked file in memory; submitProofImage sends data as the request body, mimeType as
 * Content-Type and fileName in Content-Disposition.
 */
class DocumentCapture(val data: ByteArray, val mimeType: String, val fileName: String)

internal class WalletOwnershipChrome(val title: String)

/** The host's way in: shows the screen of the method given, which hands its result to the controller. */
@Composable
fun WalletOwnershipScreen(controller: WalletOwnershipController, method: WalletProofMethod) {
    /**
     * The when is exhaustive over the enum, so adding a WalletProofMethod won't compile until it
     * is given a screen here.
     */
    when (method) {
        WalletProofMethod.SELF_DECLARATION ->
            SelfDeclarationScreen(controller, WalletOwnershipChrome(stringResource(R.string.wallet_ownership_declaration_title)))
        WalletProofMethod.SCREENSHOT ->
            ScreenshotProofScreen(controller, WalletOwnershipChrome(stringResource(R.string.wallet_ownership_screenshot_title)))
        WalletProofMethod.SATOSHI_TEST ->
            SatoshiTestScreen(controller, WalletOwnershipChrome(stringResource(R.string.wallet_ownership_satoshi_title)))
    }
}

@Composable
internal fun WalletOwnershipScaffold(
    chrome: WalletOwnershipChrome,
    footer: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Fills the screen on white with 24 dp padding and 12 dp gaps between the title, the body and
    // the footer.
    Column(
        modifier = Modifier.fillMaxSize().background(Color.White).padding(DiditDimensions.spacingXL),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
    ) {
        Text(text = chrome.title, color = ThemeManager.primary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        // weight(1f) gives the body all the height left after the title and footer, and only the
        // body scrolls, so the footer stays visible however long the content grows.
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
            content = content,
        )
        footer()
    }
}

@Composable
internal fun InitiationError(onRetry: () -> Unit) {
    // Shows one fixed message whatever the failure was, with a retry button that is never loading
    // or disabled.
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = DiditDimensions.spacingXL),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
    ) {
        Text(
            text = stringResource(R.string.wallet_ownership_error_description),
            color = ThemeManager.secondary,
            fontSize = 15.sp,
        )
        PrimaryButton(text = stringResource(R.string.wallet_ownership_retry), onClick = onRetry)
    }
}

@Composable
internal fun WalletOwnershipValueCard(label: String, value: String) {
    // The border uses the same 30% surface1 as a disabled PrimaryButton's container, in a 12 dp
    // rounded outline.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, ThemeManager.surface1.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
    ) {
        Text(text = label, color = ThemeManager.secondary, fontSize = 12.sp)
        Text(text = value, color = ThemeManager.primary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}
