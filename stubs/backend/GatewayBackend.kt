/*
 * Stand-in for the gateway's backend, which can't be had here: a small HTTP server on loopback that
 * serves every endpoint the loans and gateway SDKs call, from the data file gateway-data.json, and
 * keeps what is posted to it. The SDKs reach it through the system property "prirovia.gateway.url".
 */
package backend

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class GatewayBackend(dataFile: File = File("stubs/backend/gateway-data.json")) {

    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val interactions = data.getAsJsonObject("interactions")
    val transactions: JsonObject = data.getAsJsonObject("transactions")

    /** Interaction tokens whose interaction url was posted to */
    val executedInteractions: MutableSet<String> = HashSet()

    /** The last status body posted for each interaction token */
    val postedStatuses: MutableMap<String, JsonObject> = HashMap()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): GatewayBackend {
        server.createContext("/") { exchange ->
            try {
                route(exchange)
            } catch (e: Exception) {
                reply(exchange, 500, error(2000, e.toString()))
            }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /**
     * What the import page does at the backend: the transaction takes its importResult (status and
     * success or error) from the data file
     */
    @Synchronized
    fun runImport(transactionId: String) {
        val transaction = transactions.getAsJsonObject(transactionId)
        for ((key, value) in transaction.getAsJsonObject("importResult").entrySet()) {
            transaction.add(key, value)
        }
    }

    @Synchronized
    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        val method = exchange.requestMethod
        val token = exchange.requestHeaders.getFirst("x-gateway-interaction") ?: ""
        when {
            method == "GET" && path == listOf("lender-configs") -> reply(exchange, 200, data["lenderConfigs"])
            method == "GET" && path == listOf("gateway-android-config") -> reply(exchange, 200, data["gatewayAndroidConfig"])
            method == "POST" && path.size == 5 && path[0] == "client" && path.drop(2) == listOf("v1", "interaction", "init") ->
                interactionInit(exchange, token)
            method == "POST" && path.size == 4 && path[0] == "client" && path.drop(2) == listOf("v1", "interaction") ->
                interactionStatus(exchange, token, JsonParser.parseString(body(exchange).ifEmpty { "{}" }).asJsonObject)
            method == "POST" && path[0] == "client" -> {
                executedInteractions.add(token)
                reply(exchange, 200, JsonParser.parseString("\"executed\""))
            }
            method == "GET" && path.size == 4 && path[0] == "v1" && path[1] == "transaction" && path[3] == "status" ->
                transactionStatus(exchange, path[2])
            method == "POST" && path == listOf("v1", "transaction", "device-type") ->
                updateDeviceType(exchange, JsonParser.parseString(body(exchange)).asJsonObject)
            else -> reply(exchange, 404, error(404, "not_found"))
        }
    }

    private fun interactionInit(exchange: HttpExchange, token: String) {
        val interaction = interactions.getAsJsonObject(token)
            ?: return reply(exchange, 404, error(4040, "interaction_not_found"))
        if (interaction.has("failWith")) {
            return reply(exchange, interaction["failWith"].asInt, interaction)
        }
        reply(exchange, 200, JsonObject().apply {
            addProperty("code", 200)
            addProperty("message", "success")
            add("data", interaction)
        })
    }

    /**
     * Answers with the posted code and message; an empty body is answered from whether the
     * interaction url was posted to
     */
    private fun interactionStatus(exchange: HttpExchange, token: String, body: JsonObject) {
        if (!interactions.has(token)) {
            return reply(exchange, 404, error(4040, "interaction_not_found"))
        }
        postedStatuses[token] = body
        val answer = when {
            body.has("code") -> error(body["code"].asInt, body["message"].asString)
            token in executedInteractions -> error(200, "success")
            else -> error(2000, "internal_error")
        }
        answer.add("data", JsonObject().apply { addProperty("interactionToken", token) })
        reply(exchange, 200, answer)
    }

    private fun transactionStatus(exchange: HttpExchange, transactionId: String) {
        val transaction = transactions.getAsJsonObject(transactionId)
            ?: return reply(exchange, 400, error(400, "invalid_transaction_id"))
        if (transaction.has("failWith")) {
            return reply(exchange, transaction["failWith"].asInt, error(transaction["failWith"].asInt, "unavailable"))
        }
        reply(exchange, 200, JsonObject().apply {
            add("data", JsonObject().apply { add("transaction", transaction) })
        })
    }

    private fun updateDeviceType(exchange: HttpExchange, body: JsonObject) {
        val transaction = transactions.getAsJsonObject(body["transactionId"]?.asString ?: "")
            ?: return reply(exchange, 400, error(400, "invalid_transaction_id"))
        transaction.add("deviceType", body.getAsJsonObject("updateDeviceType")["deviceType"])
        reply(exchange, 200, JsonObject().apply { add("data", transaction) })
    }

    private fun error(code: Int, message: String) = JsonObject().apply {
        addProperty("code", code)
        addProperty("message", message)
    }

    private fun body(exchange: HttpExchange) = exchange.requestBody.readBytes().decodeToString()

    private fun reply(exchange: HttpExchange, status: Int, json: JsonElement?) {
        val bytes = (json ?: JsonNull.INSTANCE).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
