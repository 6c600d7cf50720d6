/*
 * Holds what one wallet-ownership session shares across its screens: the server URL and session
 * token for API calls, a slot the self-declaration flow fills with its response token, and the
 * host's callback, which complete forwards each result to.
 */
package me.didit.sdk.walletownership

import me.didit.sdk.walletownership.ui.WalletOwnershipResult

class WalletOwnershipController(
    val baseUrl: String,
    val token: String,
    private val onResult: (WalletOwnershipResult) -> Unit,
) {
    var declarationResponseToken: String? = null

    fun complete(result: WalletOwnershipResult) = onResult(result)
}

enum class WalletProofMethod(val key: String) {
    SELF_DECLARATION("self_declaration"),
    SCREENSHOT("screenshot"),
    SATOSHI_TEST("satoshi_test"),
}

class WalletProofInitiateResponse(
    val proofToken: String,
    val depositAddress: String?,
    val expectedAmount: String?,
)
