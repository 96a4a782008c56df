// Stand-in for the print server, which these machines don't have: a WebSocket server on okhttp's
// MockWebServer, on loopback at a free port, written from the app's callers (WebSocketManager,
// Protocol, PrintAgentWebSocket). Every reply is computed from what the app sent.
package com.belsatec.agent.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class PrintServerStub(
    private val validToken: String,
    private val tenantSlug: String,
    private val tenantName: String
) {
    private val server = MockWebServer()
    private val deviceIds = AtomicInteger()
    private val jobIds = AtomicInteger()
    private val received = Collections.synchronizedList(mutableListOf<JsonObject>())
    @Volatile private var socket: WebSocket? = null

    /** What a user types as the server URL; the app adds /cable?print_token=... */
    val url: String get() = "ws://${server.hostName}:${server.port}"

    fun start(): PrintServerStub {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                MockResponse().withWebSocketUpgrade(Session(request.requestUrl?.queryParameter("print_token")))
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
        return this
    }

    fun shutdown() = server.shutdown()

    /** Every message that the app sent, in order. */
    fun received(): List<JsonObject> = synchronized(received) { received.toList() }

    fun receivedTypes(): List<String> = received().mapNotNull { it.get("type")?.asString }

    fun sendPing(timestamp: Long) = send(message("ping").apply { addProperty("timestamp", timestamp) })

    /** Sends a print_ticket with the given payload JSON and returns its new job id. */
    fun sendTicket(
        payloadJson: String,
        priority: Int = 0,
        printOptionsJson: String = """{"paper_width_mm":80,"font_size":"normal","copies":1,"auto_cut":true}"""
    ): String {
        val jobId = "job-${jobIds.incrementAndGet()}"
        send(message("print_ticket").apply {
            addProperty("job_id", jobId)
            addProperty("priority", priority)
            add("payload", JsonParser.parseString(payloadJson))
            add("print_options", JsonParser.parseString(printOptionsJson))
        })
        return jobId
    }

    /** Closes the app's connection from the server's side. */
    fun closeConnection() {
        socket?.close(1000, "closed by server")
    }

    private fun send(message: JsonObject) {
        checkNotNull(socket) { "no app is connected" }.send(message.toString())
    }

    private fun message(type: String) = JsonObject().apply { addProperty("type", type) }

    private inner class Session(private val token: String?) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = JsonParser.parseString(text).asJsonObject
            received += msg
            val type = msg.get("type")?.asString
            val reply = when {
                msg.get("command")?.asString == "subscribe" ->
                    if (token == validToken) welcome() else message("token_expired")
                type == "ping" -> message("pong").apply { add("timestamp", msg.get("timestamp")) }
                type in setOf("hello", "status", "job_ack", "job_done", "job_error", "pong") -> null
                else -> message("error").apply { addProperty("message", "unknown message type: $type") }
            }
            reply?.let { webSocket.send(it.toString()) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        private fun welcome() = message("welcome").apply {
            addProperty("device_id", deviceIds.incrementAndGet())
            addProperty("token_refreshed", false)
            addProperty("expires_in_days", 30)
            add("tenant", JsonObject().apply {
                addProperty("slug", tenantSlug)
                addProperty("name", tenantName)
            })
            add("supported_actions", JsonArray().apply { add("print_ticket"); add("ping") })
            addProperty("server_time", System.currentTimeMillis() / 1000)
        }
    }
}
