package com.belsatec.agent.websocket

import android.os.Handler
import android.os.Looper
import android.util.Log

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket

/**
 * Standalone WebSocket client for the print agent.
 * Handles connection, auto-reconnect with exponential backoff,
 * ping/pong keepalive, and message dispatch to a listener.
 */
class PrintAgentWebSocket(
    private val url: String,
    private val origin: String,
    private val listener: WebSocketListener
) {
    interface WebSocketListener {
        fun onConnected()
        fun onDisconnected()
        fun onMessage(text: String)
        fun onError(throwable: Throwable?)
        fun onReconnecting()
    }

    private var webSocket: WebSocket? = null
    /**
     * A read timeout of 0 lets an idle socket stay open. OkHttp's pings keep it alive and fail it
     * when pongs stop.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.SECONDS) // No read timeout for WebSocket
        .writeTimeout(5, TimeUnit.SECONDS)
        .pingInterval(PING_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .build()

    /** Raised by disconnect(), so that an earlier socket's close or a pending retry does not reconnect. */
    private var session = 0
    private var reconnectAttempt = 0
    private val maxReconnectDelay = 60_000L
    private val baseReconnectDelay = 1_000L

    companion object {
        private const val TAG = "PrintAgentWS"
        private const val PING_INTERVAL_MS = 30_000L
        private const val NORMAL_CLOSURE = 1000
    }

    /**
     * Connect to the WebSocket server.
     */
    fun connect() {
        val maskedUrl = if (url.length > 12) "${url.take(8)}...${url.takeLast(4)}" else url
        Log.d(TAG, "Connecting to $maskedUrl")
        // A manual connect restarts backoff at the 1 s delay.
        reconnectAttempt = 0
        doConnect()
    }

    private fun doConnect() {
        val request = Request.Builder()
            .url(url)
            .header("Origin", origin)
            .build()

        val current = session
        webSocket = client.newWebSocket(request, object : okhttp3.WebSocketListener() {

            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.d(TAG, "WebSocket opened")
                // A socket that disconnect() closed while it was opening does not take the place of a newer one.
                if (current != session) return
                // Resets backoff so drops after a successful session start again at 1 s.
                reconnectAttempt = 0
                this@PrintAgentWebSocket.webSocket = webSocket
                listener.onConnected()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                Log.d(TAG, "Message received: ${text.take(120)}")
                listener.onMessage(text)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                Log.d(TAG, "WebSocket closing: $code $reason")
                // Answering the server's close completes the handshake, which leads to onClosed
                // and a reconnect.
                webSocket.close(NORMAL_CLOSURE, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.d(TAG, "WebSocket closed: $code $reason")
                listener.onDisconnected()
                scheduleReconnect(current)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e(TAG, "WebSocket failure: ${t.message}", t)
                listener.onError(t)
                scheduleReconnect(current)
            }
        })
    }

    /**
     * Send a text message over the WebSocket.
     * @return true if the message was enqueued
     */
    fun send(message: String): Boolean {
        return webSocket?.let {
            it.send(message)
        } ?: run {
            Log.w(TAG, "Cannot send: WebSocket is null")
            false
        }
    }

    /**
     * Disconnect and stop auto-reconnect.
     */
    fun disconnect() {
        Log.d(TAG, "Disconnecting WebSocket")
        session++
        webSocket?.close(NORMAL_CLOSURE, "User disconnected")
        // Clearing the reference makes isConnected false. Callbacks from the old socket no longer
        // reconnect, even after a new connect(), because the session has changed.
        webSocket = null
    }

    /**
     * True while a WebSocket instance exists (not cleared by disconnect).
     */
    fun isConnected(): Boolean = webSocket != null

    /**
     * Schedule a reconnection attempt with exponential backoff.
     */
    private fun scheduleReconnect(current: Int) {
        if (current != session) return

        val delay = calculateDelay()
        Log.d(TAG, "Scheduling reconnect in ${delay}ms (attempt $reconnectAttempt)")
        listener.onReconnecting()

        // OkHttp callbacks arrive on its own threads. Reconnects run on the main thread instead.
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            // Checked again because disconnect, and maybe connect, may have been called during the delay.
            if (current == session) {
                // The attempt count rises only when the retry actually runs, so the first retry
                // after a failure waits 1 s.
                reconnectAttempt++
                doConnect()
            }
        }, delay)
    }

    private fun calculateDelay(): Long {
        // Attempts 0..5 give 1, 2, 4, 8, 16 and 32 s. From attempt 6 on, 64 s is capped to 60 s.
        // Capping the shift at 6 keeps the value from growing further.
        val delay = baseReconnectDelay * (1 shl minOf(reconnectAttempt, 6))
        return delay.coerceAtMost(maxReconnectDelay)
    }
}
