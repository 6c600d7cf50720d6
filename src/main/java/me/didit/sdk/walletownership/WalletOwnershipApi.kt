/*
 * Wraps the wallet-ownership endpoints over HttpURLConnection. Every public call builds a URL
 * under baseUrl, passes it to request, and then either maps the parsed JSON onto a small result
 * class or drops it. request moves the blocking I/O to Dispatchers.IO and authenticates with the
 * session token as a bearer header. The calls pair up in order: submitSelfDeclaration yields the
 * response token that fetchUserInfo must put in its path, and initiateProof yields the proof token
 * that the image and transaction uploads must carry in theirs.
 */
package me.didit.sdk.walletownership

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.didit.sdk.walletownership.ui.DocumentCapture
import org.json.JSONObject

/** The verification server's wallet-ownership calls. Each throws on an answer that is not 2xx. */
internal object WalletOwnershipApi {
    class DeclarationResponse(val responseToken: String)

    class UserInfo(
        val status: String,
        val walletAddress: String?,
        val walletHash: String?,
        val chain: String?,
        val ageBand: String?,
        val ageVerifiedCohort: String?,
        val referenceId: String?,
    )

    suspend fun submitSelfDeclaration(baseUrl: String, token: String): DeclarationResponse {
        val json = request("$baseUrl/wallet-ownership/self-declaration", token, "{}".toByteArray())
        /**
         * getString throws JSONException when response_token is missing, so even a 2xx answer
         * without it fails the call.
         */
        return DeclarationResponse(json.getString("response_token"))
    }

    suspend fun fetchUserInfo(baseUrl: String, token: String, responseToken: String): UserInfo {
        val json = request("$baseUrl/wallet-ownership/user-info/$responseToken", token)
        // Only status is required; the other fields go through text, so a missing or JSON-null
        // field becomes a Kotlin null instead of an exception.
        return UserInfo(
            json.getString("status"), json.text("wallet_address"), json.text("wallet_hash"), json.text("chain"),
            json.text("age_band"), json.text("age_verified_cohort"), json.text("reference_id"),
        )
    }

    suspend fun initiateProof(baseUrl: String, token: String, method: WalletProofMethod): WalletProofInitiateResponse {
        val body = JSONObject().put("method", method.key).toString().toByteArray()
        val json = request("$baseUrl/wallet-ownership/proofs", token, body)
        // Only proof_token is required here; the deposit address and expected amount come back
        // null when the server leaves them out.
        return WalletProofInitiateResponse(json.getString("proof_token"), json.text("deposit_address"), json.text("expected_amount"))
    }

    suspend fun submitProofImage(baseUrl: String, token: String, proofToken: String, document: DocumentCapture) {
        // Sends the raw file bytes as the body under the capture's own MIME type instead of JSON,
        // names the file in a Content-Disposition header, and discards the parsed answer.
        request(
            "$baseUrl/wallet-ownership/proofs/$proofToken/image",
            token,
            document.data,
            document.mimeType,
            "attachment; filename=\"${document.fileName}\"",
        )
    }

    suspend fun submitProofTransaction(baseUrl: String, token: String, proofToken: String, txid: String) {
        val body = JSONObject().put("txid", txid).toString().toByteArray()
        request("$baseUrl/wallet-ownership/proofs/$proofToken/transaction", token, body)
    }

    /** GETs without a body, else POSTs it. */
    private suspend fun request(
        url: String,
        token: String,
        body: ByteArray? = null,
        contentType: String = "application/json",
        contentDisposition: String? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // Headers must be set before outputStream or responseCode is touched, since either one
            // sends the request and later header changes throw.
            connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType)
                contentDisposition?.let { connection.setRequestProperty("Content-Disposition", it) }
                // use closes the stream after writing, which finishes the body before the status
                // code is read.
                connection.outputStream.use { it.write(body) }
            }
            val code = connection.responseCode
            // For example, a 401 throws IOException with "HTTP 401 from" followed by the URL; the
            // error body is never read.
            if (code !in 200..299) throw IOException("HTTP $code from $url")
            // A 2xx answer whose body is empty or not a JSON object throws JSONException here,
            // after the status check has passed.
            JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            // disconnect runs on the success path and on every throwing path alike.
            connection.disconnect()
        }
    }

    /**
     * isNull is true both for a missing key and for a JSON null, so both give null without
     * reaching getString, which throws on a missing key.
     */
    private fun JSONObject.text(name: String): String? = if (isNull(name)) null else getString(name)
}
