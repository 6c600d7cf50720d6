/*
 * Drives each proof screen end to end under Robolectric against a VerificationServer on a free
 * loopback port. Each test starts with no sessions, so the server answers 401 until openSession
 * registers the token; one test can thus see the failure path and then the success path. The
 * picker always answers with a three-byte temp file, and results collects what the controller
 * hands the host. The server's proofs map lets the assertions check what actually arrived.
 */
package me.didit.sdk.walletownership

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ActivityResultHost
import androidx.activity.compose.LocalActivityResultHost
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import me.didit.sdk.R
import me.didit.sdk.walletownership.server.VerificationServer
import me.didit.sdk.walletownership.ui.WalletOwnershipResult
import me.didit.sdk.walletownership.ui.WalletOwnershipScreen
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class WalletOwnershipScreenTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The server receives this map by reference, so a session added mid-test changes its answers
     * from the next request on.
     */
    private val sessions = ConcurrentHashMap<String, VerificationServer.Wallet>()
    /**
     * Port 0 lets the OS pick a free port; baseUrl then reads the port actually bound.
     */
    private val server = VerificationServer(0, sessions).start()
    private val results = mutableListOf<WalletOwnershipResult>()
    private val controller = WalletOwnershipController(server.baseUrl, TOKEN) { results += it }
    /**
     * Three known bytes let the upload test compare what the server stored byte for byte.
     */
    private val screenshot = File.createTempFile("wallet", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)) }

    @After
    fun stop() = server.stop()

    private fun openSession() {
        sessions[TOKEN] = VerificationServer.Wallet("ethereum", ADDRESS)
    }

    private fun show(method: WalletProofMethod, steps: ComposeUiTest.() -> Unit) = runComposeUiTest {
        // Ignores the Intent it is given and always returns the temp file as RESULT_OK.
        val picker = ActivityResultHost { _, onResult -> onResult(Activity.RESULT_OK, Intent().setData(Uri.fromFile(screenshot))) }
        setContent {
            CompositionLocalProvider(LocalContext provides context, LocalActivityResultHost provides picker) {
                WalletOwnershipScreen(controller, method)
            }
        }
        steps()
    }

    private fun ComposeUiTest.node(id: Int) = onNodeWithText(context.getString(id))

    /**
     * Text appears only after network calls finish off the main thread, so tests poll for it for
     * up to five seconds instead of asserting at once.
     */
    private fun ComposeUiTest.await(id: Int) =
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(context.getString(id)).fetchSemanticsNodes().isNotEmpty() }

    private fun ComposeUiTest.awaitResult() = waitUntil(timeoutMillis = 5_000) { results.isNotEmpty() }

    @Test
    fun selfDeclarationIsRefusedWithoutSessionThenHandsTheHostTheServersAnswer() {
        show(WalletProofMethod.SELF_DECLARATION) {
            // Submit stays disabled until the declaration checkbox is ticked.
            node(R.string.wallet_ownership_declaration_submit).assertIsNotEnabled()
            node(R.string.wallet_ownership_declaration_checkbox).performClick()
            node(R.string.wallet_ownership_declaration_submit).assertIsEnabled().performClick()
            // No session yet, so the server replies 401, the API throws, and the screen shows the
            // error while nothing reaches the host.
            await(R.string.wallet_ownership_error_description)
            assertTrue(results.isEmpty())
            openSession()
            node(R.string.wallet_ownership_declaration_submit).performClick()
            awaitResult()
        }
        val result = results.single()
        // The expected values mirror the server: approved, the session's chain and address, and
        // the SHA-256 hex of the address bytes. referenceId is a random UUID, so it is copied from
        // the result and only checked for presence.
        assertEquals(
            WalletOwnershipResult(TOKEN, "approved", "self_declaration", ADDRESS, ADDRESS_SHA256, "ethereum", referenceId = result.referenceId),
            result,
        )
        assertNotNull(result.referenceId)
        assertNotNull(controller.declarationResponseToken)
    }

    @Test
    fun screenshotInitiateIsRetriedThenTheUploadReachesTheServer() {
        show(WalletProofMethod.SCREENSHOT) {
            // Initiation runs as soon as the screen opens and fails with 401, so only the retry
            // button shows until a session exists.
            await(R.string.wallet_ownership_retry)
            openSession()
            node(R.string.wallet_ownership_retry).performClick()
            await(R.string.wallet_ownership_screenshot_upload_title)
            node(R.string.wallet_ownership_screenshot_upload_title).performClick()
            // The picked file's name must be on screen before submitting.
            onNodeWithText(screenshot.name).assertExists()
            node(R.string.wallet_ownership_screenshot_submit).performClick()
            await(R.string.wallet_ownership_screenshot_pending_title)
        }
        // single() also shows that the failed attempt left no proof behind and the retry created
        // exactly one.
        val proof = server.proofs.values.single()
        assertArrayEquals(byteArrayOf(1, 2, 3), proof.image)
        assertEquals("in_review", proof.status)
    }

    @Test
    fun satoshiTestRefusesABadTxidThenHandsThePendingResult() {
        // The session opens before the screen is shown, since this screen initiates its proof at
        // once and its deposit details must appear.
        openSession()
        show(WalletProofMethod.SATOSHI_TEST) {
            await(R.string.wallet_ownership_satoshi_deposit_label)
            val proof = server.proofs.values.single()
            // The address and amount on screen must be exactly the ones the server generated for
            // this proof.
            onNodeWithText(proof.depositAddress!!).assertExists()
            onNodeWithText(proof.expectedAmount!!).assertExists()
            node(R.string.wallet_ownership_satoshi_submit).assertIsNotEnabled()
            // The server answers anything other than 64 hex digits with 422, which must surface as
            // the verify-failed message without producing a result.
            onNode(hasSetTextAction()).performTextInput("not-a-txid")
            node(R.string.wallet_ownership_satoshi_submit).performClick()
            await(R.string.wallet_ownership_satoshi_verify_failed)
            assertTrue(results.isEmpty())
            // The server only lowercases the txid and strips a leading 0x, so a leading space that
            // reached it would fail its 64-hex check; the test therefore expects the screen to
            // send the txid trimmed.
            onNode(hasSetTextAction()).performTextReplacement(" 0x" + "ab".repeat(32))
            node(R.string.wallet_ownership_satoshi_submit).performClick()
            awaitResult()
        }
        // A pending satoshi result carries only the token and the status, with every other field
        // null.
        assertEquals(WalletOwnershipResult(TOKEN, "pending"), results.single())
        assertEquals("pending", server.proofs.values.single().status)
    }

    private companion object {
        const val TOKEN = "session-token"
        const val ADDRESS = "0xAbC123"
        const val ADDRESS_SHA256 = "9b180aef616a3b5237cc11ca14af9285ec08d5638aa9e4b213d123b26cb4c14a"
    }
}
