// Stand-in for the verification server, which can't be had here: a small working replacement on the JDK's
// com.sun.net.httpserver, serving WalletOwnershipApi's calls on 127.0.0.1 for the sessions it is started with.
// It sees no blockchain: a transaction is checked for its form only and stays pending.
package me.didit.sdk.walletownership.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class VerificationServer(port: Int, private val sessions: Map<String, Wallet>) {
    class Wallet(val chain: String, val address: String)

    data class Proof(
        val session: String,
        val method: String,
        val depositAddress: String? = null,
        val expectedAmount: String? = null,
        val image: ByteArray? = null,
        val mimeType: String? = null,
        val txid: String? = null,
        val status: String = "created",
    )

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val random = SecureRandom()
    private val declarations = ConcurrentHashMap<String, Pair<String, String>>() // response token to session, reference id
    private val amounts = ConcurrentHashMap.newKeySet<String>()
    val proofs = ConcurrentHashMap<String, Proof>()
    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/wallet-ownership/") { exchange -> exchange.use { handle(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val session = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val wallet = sessions[session] ?: return exchange.reply(401)
        val path = exchange.requestURI.path.removePrefix("/wallet-ownership/").split("/")
        val post = exchange.requestMethod == "POST"
        when {
            post && path == listOf("self-declaration") -> {
                val responseToken = newToken()
                declarations[responseToken] = session!! to newToken()
                exchange.reply(200, JSONObject().put("response_token", responseToken))
            }
            !post && path.size == 2 && path[0] == "user-info" -> {
                val referenceId = declarations[path[1]]?.takeIf { it.first == session }?.second ?: return exchange.reply(404)
                val hash = MessageDigest.getInstance("SHA-256").digest(wallet.address.toByteArray())
                exchange.reply(
                    200,
                    JSONObject().put("status", "approved").put("chain", wallet.chain).put("wallet_address", wallet.address)
                        .put("wallet_hash", hex(hash)).put("reference_id", referenceId),
                )
            }
            post && path == listOf("proofs") -> initiate(exchange, session!!)
            post && path.size == 3 && path[0] == "proofs" -> {
                val proof = proofs[path[1]]?.takeIf { it.session == session } ?: return exchange.reply(404)
                when (path[2]) {
                    "image" -> upload(exchange, path[1], proof)
                    "transaction" -> transaction(exchange, path[1], proof)
                    else -> exchange.reply(404)
                }
            }
            else -> exchange.reply(404)
        }
    }

    private fun initiate(exchange: HttpExchange, session: String) {
        val proof = when (val method = JSONObject(exchange.requestBody.reader().readText()).optString("method")) {
            "screenshot" -> Proof(session, method)
            "satoshi_test" -> {
                var amount: String
                do amount = "0.%08d".format(1_000 + random.nextInt(99_000)) while (!amounts.add(amount))
                Proof(session, method, "0x" + hex(ByteArray(20).also(random::nextBytes)), amount)
            }
            else -> return exchange.reply(400)
        }
        val proofToken = newToken()
        proofs[proofToken] = proof
        exchange.reply(
            200,
            JSONObject().put("proof_token", proofToken)
                .putOpt("deposit_address", proof.depositAddress).putOpt("expected_amount", proof.expectedAmount),
        )
    }

    private fun upload(exchange: HttpExchange, proofToken: String, proof: Proof) {
        val image = exchange.requestBody.readBytes()
        if (image.isEmpty()) return exchange.reply(400)
        proofs[proofToken] = proof.copy(image = image, mimeType = exchange.requestHeaders.getFirst("Content-Type"), status = "in_review")
        exchange.reply(200, JSONObject().put("status", "in_review"))
    }

    private fun transaction(exchange: HttpExchange, proofToken: String, proof: Proof) {
        val txid = JSONObject(exchange.requestBody.reader().readText()).optString("txid").lowercase().removePrefix("0x")
        val usedElsewhere = proofs.any { (token, other) -> token != proofToken && other.txid == txid }
        if (!txid.matches(Regex("[0-9a-f]{64}")) || usedElsewhere) return exchange.reply(422)
        proofs[proofToken] = proof.copy(txid = txid, status = "pending")
        exchange.reply(200, JSONObject().put("status", "pending"))
    }

    private fun newToken() = UUID.randomUUID().toString()

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    private fun HttpExchange.reply(code: Int, body: JSONObject = JSONObject().put("error", code)) {
        val bytes = body.toString().toByteArray()
        responseHeaders.set("Content-Type", "application/json")
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.write(bytes)
    }
}

/** Arguments: PORT, then TOKEN CHAIN ADDRESS for each session. */
fun main(args: Array<String>) {
    val sessions = args.drop(1).chunked(3).associate { (token, chain, address) -> token to VerificationServer.Wallet(chain, address) }
    println("Verification stand-in serving ${sessions.size} session(s) at ${VerificationServer(args[0].toInt(), sessions).start().baseUrl}")
}
