/*
 * Builds three Compose screens for proving wallet ownership: a self-declaration checkbox, an
 * uploaded screenshot, and a transaction to a deposit address identified by its transaction id.
 * Each screen keeps its own remembered state and calls WalletOwnershipApi with controller.baseUrl
 * and controller.token, drawing inside WalletOwnershipScaffold with a primary button in the
 * footer. The screenshot and satoshi screens call initiateProof once on entry to get a proof
 * token. While that call runs they show a spinner, on failure they show a retry view, and they
 * send the token with the later submission. Self declaration and the satoshi test end by calling
 * controller.complete, while the screenshot screen switches to a pending view and stays there.
 */
package me.didit.sdk.walletownership.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.didit.sdk.R
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager
import me.didit.sdk.walletownership.WalletOwnershipApi
import me.didit.sdk.walletownership.WalletOwnershipController
import me.didit.sdk.walletownership.WalletProofInitiateResponse
import me.didit.sdk.walletownership.WalletProofMethod

// ---- Self Declaration -------------------------------------------------------

@Composable
internal fun SelfDeclarationScreen(controller: WalletOwnershipController, chrome: WalletOwnershipChrome) {
    // The scope belongs to this composition, so a submission launched from the button click is
    // cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Gates the submit button: it is enabled only while this is true, and tapping the bordered row
    // flips it.
    val acknowledged = remember { mutableStateOf(false) }
    val submitting = remember { mutableStateOf(false) }
    // Null means no error text is shown; each submit attempt clears it before the network calls
    // start.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Resolved during composition because stringResource is composable and cannot be called from
    // inside the coroutine's catch block.
    val genericError = stringResource(R.string.wallet_ownership_error_description)

    WalletOwnershipScaffold(
        chrome = chrome,
        footer = {
            PrimaryButton(
                text = stringResource(R.string.wallet_ownership_declaration_submit),
                onClick = {
                    submitting.value = true
                    errorMessage.value = null
                    scope.launch {
                        // The two calls are sequential: the declaration returns a response token
                        // that fetchUserInfo needs, and an exception from either one lands in the
                        // same catch.
                        try {
                            val response = WalletOwnershipApi.submitSelfDeclaration(
                                controller.baseUrl,
                                controller.token,
                            )
                            // Stored on the controller before the info fetch, so it stays set even
                            // if fetchUserInfo then fails.
                            controller.declarationResponseToken = response.responseToken
                            val info = WalletOwnershipApi.fetchUserInfo(
                                controller.baseUrl,
                                controller.token,
                                response.responseToken,
                            )
                            // On success submitting is never reset, so the button keeps its
                            // loading state while controller.complete takes over.
                            controller.complete(
                                WalletOwnershipResult(
                                    handoffToken = controller.token,
                                    status = info.status,
                                    method = WalletProofMethod.SELF_DECLARATION.key,
                                    walletAddress = info.walletAddress,
                                    walletHash = info.walletHash,
                                    chain = info.chain,
                                    ageBand = info.ageBand,
                                    ageVerifiedCohort = info.ageVerifiedCohort,
                                    referenceId = info.referenceId,
                                ),
                            )
                        } catch (_: Exception) {
                            // Only the failure path resets submitting, which re-enables the button
                            // for another attempt with the checkbox still ticked.
                            errorMessage.value = genericError
                            submitting.value = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = acknowledged.value,
                isLoading = submitting.value,
            )
        },
    ) {
        Text(
            text = stringResource(R.string.wallet_ownership_declaration_instructions),
            modifier = Modifier.fillMaxWidth(),
            color = ThemeManager.secondary,
            fontSize = 15.sp,
        )
        // The whole row acts as the checkbox: one clickable covers both the box and its label, and
        // each tap toggles acknowledged.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, ThemeManager.surface1.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
                .clickable { acknowledged.value = !acknowledged.value }
                .padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
            verticalAlignment = Alignment.Top,
        ) {
            // Draws the checkbox by hand: the border colour follows acknowledged, and the check
            // icon appears only while it is true.
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .border(
                        1.5.dp,
                        if (acknowledged.value) ThemeManager.button1 else ThemeManager.surface1.copy(alpha = 0.4f),
                        RoundedCornerShape(6.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                if (acknowledged.value) {
                    Icon(
                        imageVector = Icons.Filled.Check,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = ThemeManager.button1,
                    )
                }
            }
            Text(
                text = stringResource(R.string.wallet_ownership_declaration_checkbox),
                color = ThemeManager.primary,
                fontSize = 15.sp,
            )
        }
        // Appears below the checkbox only while errorMessage is non-null.
        errorMessage.value?.let {
            Text(text = it, color = Color(0xFFFF4141), fontSize = 12.sp)
        }
    }
}

// ---- Wallet Screenshot ------------------------------------------------------

@Composable
internal fun ScreenshotProofScreen(controller: WalletOwnershipController, chrome: WalletOwnershipChrome) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Holds the initiateProof response; its proofToken is required for the upload, so the submit
    // click does nothing while this is null.
    val proof = remember { mutableStateOf<WalletProofInitiateResponse?>(null) }
    // Starts as true so the spinner shows on the first frame, before LaunchedEffect has begun the
    // request.
    val loading = remember { mutableStateOf(true) }
    val initFailed = remember { mutableStateOf(false) }
    val selectedUri = remember { mutableStateOf<Uri?>(null) }
    val submitting = remember { mutableStateOf(false) }
    // Set only after a successful upload; it hides the footer button and replaces the body with
    // the pending message, and nothing here resets it.
    val pending = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val genericError = stringResource(R.string.wallet_ownership_error_description)

    // GetContent returns null when the user backs out of the picker; in that case the earlier
    // selection and error text are kept.
    val picker = rememberLauncherForActivityResult(contract = ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            selectedUri.value = uri
            errorMessage.value = null
        }
    }

    // Shared by the first LaunchedEffect and the retry action. Both outcomes clear loading, and
    // failure also sets initFailed, which makes the when below pick the error view.
    suspend fun initiate() {
        try {
            proof.value = WalletOwnershipApi.initiateProof(
                controller.baseUrl, controller.token, WalletProofMethod.SCREENSHOT,
            )
            loading.value = false
        } catch (_: Exception) {
            loading.value = false
            initFailed.value = true
        }
    }

    // Keyed on Unit, so it runs once when the screen enters composition and not on each
    // recomposition.
    LaunchedEffect(Unit) { initiate() }

    WalletOwnershipScaffold(
        chrome = chrome,
        footer = {
            if (!pending.value && !loading.value && !initFailed.value) {
                // The button exists only once a proof has been initiated and nothing is pending.
                // It stays disabled until an image has been picked.
                PrimaryButton(
                    text = stringResource(R.string.wallet_ownership_screenshot_submit),
                    onClick = {
                        val uri = selectedUri.value ?: return@PrimaryButton
                        val current = proof.value ?: return@PrimaryButton
                        submitting.value = true
                        errorMessage.value = null
                        scope.launch {
                            try {
                                // The image is read on the IO dispatcher because openInputStream
                                // and readBytes block, and the whole file is loaded into memory. A
                                // null stream makes error() throw, and that exception is caught
                                // below like any other failure. The MIME type falls back to
                                // application/octet-stream, and the file name is fixed whatever
                                // the real type is.
                                val document = withContext(Dispatchers.IO) {
                                    DocumentCapture(
                                        data = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                                            ?: error("Unable to read the selected image."),
                                        mimeType = context.contentResolver.getType(uri) ?: "application/octet-stream",
                                        fileName = "wallet-proof.jpg",
                                    )
                                }
                                // Sends the image together with the proofToken obtained from
                                // initiateProof.
                                WalletOwnershipApi.submitProofImage(
                                    controller.baseUrl,
                                    controller.token,
                                    current.proofToken,
                                    document,
                                )
                                // A successful upload switches the screen to the pending view. The
                                // finally block then clears submitting on both paths, unlike the
                                // self-declaration screen.
                                pending.value = true
                            } catch (_: Exception) {
                                errorMessage.value = genericError
                            } finally {
                                submitting.value = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = selectedUri.value != null,
                    isLoading = submitting.value,
                )
            }
        },
    ) {
        // Branch order matters: pending is checked before loading and initFailed, and loading
        // before initFailed, so at most one view shows at a time.
        when {
            pending.value -> Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = DiditDimensions.spacingXL),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
            ) {
                Text(
                    text = stringResource(R.string.wallet_ownership_screenshot_pending_title),
                    color = ThemeManager.primary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium,
                )
                Text(
                    text = stringResource(R.string.wallet_ownership_screenshot_pending_desc),
                    color = ThemeManager.secondary,
                    fontSize = 15.sp,
                )
            }
            loading.value -> Box(modifier = Modifier.fillMaxWidth().padding(vertical = DiditDimensions.spacingXXL), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = ThemeManager.button1)
            }
            // Retry sets loading to true and clears initFailed before launching, so the spinner
            // replaces the error view at once while initiate runs again.
            initFailed.value -> InitiationError {
                loading.value = true
                initFailed.value = false
                scope.launch { initiate() }
            }
            else -> {
                Text(
                    text = stringResource(R.string.wallet_ownership_screenshot_instructions),
                    modifier = Modifier.fillMaxWidth(),
                    color = ThemeManager.secondary,
                    fontSize = 15.sp,
                )
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, ThemeManager.surface1.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
                        .clickable { picker.launch("image/*") }
                        .padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                ) {
                    Text(
                        text = stringResource(R.string.wallet_ownership_screenshot_upload_title),
                        color = ThemeManager.primary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    // Shows the chosen URI's last path segment once one is selected, and the
                    // choose-from-device prompt before that.
                    Text(
                        text = selectedUri.value?.lastPathSegment ?: stringResource(R.string.document_choose_from_device),
                        color = ThemeManager.secondary,
                        fontSize = 12.sp,
                    )
                }
                errorMessage.value?.let {
                    Text(text = it, color = Color(0xFFFF4141), fontSize = 12.sp)
                }
            }
        }
    }
}

// ---- Satoshi Test -----------------------------------------------------------

@Composable
internal fun SatoshiTestScreen(controller: WalletOwnershipController, chrome: WalletOwnershipChrome) {
    val scope = rememberCoroutineScope()
    val proof = remember { mutableStateOf<WalletProofInitiateResponse?>(null) }
    val loading = remember { mutableStateOf(true) }
    val initFailed = remember { mutableStateOf(false) }
    // Raw text as typed. Both the enabled check and the submission trim it, so whitespace-only
    // input keeps the button disabled, and " abc " is sent as "abc".
    val txid = remember { mutableStateOf("") }
    val submitting = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Used in place of the generic error because every failure of this screen's submission shows
    // this message.
    val verifyFailedMessage = stringResource(R.string.wallet_ownership_satoshi_verify_failed)

    suspend fun initiate() {
        try {
            proof.value = WalletOwnershipApi.initiateProof(
                controller.baseUrl, controller.token, WalletProofMethod.SATOSHI_TEST,
            )
            loading.value = false
        } catch (_: Exception) {
            loading.value = false
            initFailed.value = true
        }
    }

    LaunchedEffect(Unit) { initiate() }

    WalletOwnershipScaffold(
        chrome = chrome,
        footer = {
            if (!loading.value && !initFailed.value) {
                // Shown only after initiate has succeeded. It is enabled once the trimmed
                // transaction id is non-empty.
                PrimaryButton(
                    text = stringResource(R.string.wallet_ownership_satoshi_submit),
                    onClick = {
                        val current = proof.value ?: return@PrimaryButton
                        submitting.value = true
                        errorMessage.value = null
                        scope.launch {
                            try {
                                // Sends the trimmed transaction id together with the proof token
                                // from initiation.
                                WalletOwnershipApi.submitProofTransaction(
                                    controller.baseUrl,
                                    controller.token,
                                    current.proofToken,
                                    txid.value.trim(),
                                )
                                // Completes with only the handoff token and the status "pending";
                                // no wallet details are fetched on this path.
                                controller.complete(WalletOwnershipResult(handoffToken = controller.token, status = "pending"))
                            } catch (_: Exception) {
                                // On failure submitting is reset and txid is kept, so the user can
                                // correct the id and submit again.
                                errorMessage.value = verifyFailedMessage
                                submitting.value = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = txid.value.trim().isNotEmpty(),
                    isLoading = submitting.value,
                )
            }
        },
    ) {
        // Loading is checked before initFailed; unlike the screenshot screen there is no pending
        // branch, because success hands off to controller.complete.
        when {
            loading.value -> Box(modifier = Modifier.fillMaxWidth().padding(vertical = DiditDimensions.spacingXXL), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = ThemeManager.button1)
            }
            initFailed.value -> InitiationError {
                loading.value = true
                initFailed.value = false
                scope.launch { initiate() }
            }
            else -> {
                Text(
                    text = stringResource(R.string.wallet_ownership_satoshi_instructions),
                    modifier = Modifier.fillMaxWidth(),
                    color = ThemeManager.secondary,
                    fontSize = 15.sp,
                )
                // Each card appears only when the initiate response carries that field; a null
                // depositAddress or expectedAmount hides its card.
                proof.value?.depositAddress?.let { WalletOwnershipValueCard(stringResource(R.string.wallet_ownership_satoshi_deposit_label), it) }
                proof.value?.expectedAmount?.let { WalletOwnershipValueCard(stringResource(R.string.wallet_ownership_satoshi_amount_label), it) }
                // Each keystroke replaces txid. The error text is not cleared by editing, only
                // when the next submit starts.
                OutlinedTextField(
                    value = txid.value,
                    onValueChange = { txid.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.wallet_ownership_satoshi_txid_placeholder)) },
                    singleLine = true,
                )
                errorMessage.value?.let {
                    Text(text = it, color = Color(0xFFFF4141), fontSize = 12.sp)
                }
                // This waiting note is always shown under the field once initiation has succeeded,
                // whether or not a submission has happened.
                Text(
                    text = stringResource(R.string.wallet_ownership_satoshi_waiting),
                    modifier = Modifier.fillMaxWidth(),
                    color = ThemeManager.secondary,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
