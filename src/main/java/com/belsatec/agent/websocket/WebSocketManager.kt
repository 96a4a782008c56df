/*
 * Runs one print-agent WebSocket session: connect opens the socket, the listener sends a subscribe
 * on every open, and handleMessage routes each incoming text to a handler by type. The first
 * welcome after a connect sends hello and starts two self-rescheduling main-looper timers: a
 * 30-second ping and a 60-second status request. A disconnect clears the subscribed flag and stops
 * the ping timer, so the next welcome repeats that setup; both start methods stop their timer
 * first, so nothing is doubled. Print tickets are acknowledged at once and passed to the callback
 * as TicketJob, and job results and status go out through the public send methods.
 */
package com.belsatec.agent.websocket

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.belsatec.agent.printer.TicketJob
import com.google.gson.Gson

/**
 * Gestiona la conexión WebSocket completa.
 * Maneja subscribe, hello, heartbeat, status, y callbacks.
 */
class WebSocketManager(
    private val host: String,
    private val token: String,
    private val deviceName: String,
    private val deviceType: String
) {
    /**
     * Replaced on each connect and set to null by disconnect; while it is null, send returns false
     * and isConnected is false.
     */
    private var webSocket: PrintAgentWebSocket? = null
    private val gson = Gson()

    // ─── Estado de sesión ────────────────────────────────────────────────────────
    private var deviceId: Int? = null
    private var tenantSlug: String? = null
    private var tenantName: String? = null
    private var supportedActions: List<String>? = null
    private var serverTime: Long = 0L
    /**
     * Guards the one-time setup in handleWelcome; onDisconnected and disconnect reset it so the
     * welcome after a reconnect reruns hello and the timers.
     */
    private var isSubscribed = false

    // ─── Heartbeat ─────────────────────────────────────────────────────────────
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The runnable reads this field to reschedule itself, so setting it to null, with
     * removeCallbacks, ends the loop.
     */
    private var pingRunnable: Runnable? = null

    // ─── Status Reporter ──────────────────────────────────────────────────────
    private var statusRunnable: Runnable? = null

    // ─── Callbacks ────────────────────────────────────────────────────────────
    var callback: WebSocketCallback? = null

    /**
     * onRequestStatus is fired from the main looper by the status timer, and the owner can answer
     * it through sendStatus; the other methods mirror server messages or socket events.
     */
    interface WebSocketCallback {
        fun onPrintJob(job: TicketJob)
        fun onConnectionStateChanged(connected: Boolean)
        fun onWelcome(deviceId: Int, tenantName: String, tenantSlug: String, serverTime: Long)
        fun onTokenExpired()
        fun onRequestStatus()
        fun onPong()
        fun onError(message: String)
        fun onReconnecting()
    }

    /**
     * onConnected subscribes on every open, including reconnects. onDisconnected stops only the
     * ping timer; the status timer keeps ticking but skips its callback while not connected.
     */
    private val wsListener = object : PrintAgentWebSocket.WebSocketListener {
        override fun onConnected() {
            Log.i(TAG, "Connected to $host")
            subscribe()
        }

        override fun onDisconnected() {
            Log.w(TAG, "Disconnected")
            isSubscribed = false
            stopHeartbeat()
            callback?.onConnectionStateChanged(false)
        }

        override fun onMessage(text: String) {
            handleMessage(text)
        }

        override fun onError(throwable: Throwable?) {
            Log.e(TAG, "Error: ${throwable?.message}")
            callback?.onError(throwable?.message ?: "Unknown error")
        }

        override fun onReconnecting() {
            Log.d(TAG, "Reconnecting...")
            callback?.onReconnecting()
        }
    }

    // ─── Estado de conexión ──────────────────────────────────────────────────

    val isConnected: Boolean
        get() = webSocket?.isConnected() ?: false

    /**
     * Prefers the tenant name over the slug; both stay null until a welcome arrives.
     */
    val currentTenant: String?
        get() = tenantName ?: tenantSlug

    val currentDeviceId: Int?
        get() = deviceId

    // ─── Conexión ──────────────────────────────────────────────────────────────

    /**
     * Inicia la conexión WebSocket con el host y token proporcionados.
     */
    fun connect() {
        // The token is sent as the print_token query parameter, appended as is, without encoding.
        val wsUrl = "$host/cable?print_token=$token"
        // El token no se escribe en el log
        Log.i(TAG, "Connecting to $host/cable")

        webSocket = PrintAgentWebSocket(wsUrl, host, wsListener)
        webSocket?.connect()
    }

    /**
     * Desconecta el WebSocket limpiamente.
     */
    fun disconnect() {
        Log.i(TAG, "Disconnecting")
        // The timers stop before the socket closes, and once the reference is null isConnected
        // reads false for any caller.
        stopHeartbeat()
        stopStatusReport()
        webSocket?.disconnect()
        webSocket = null
        isSubscribed = false
    }

    // ─── Envío de mensajes ──────────────────────────────────────────────────────

    /**
     * Se llama al conectar, justo después del open.
     */
    private fun subscribe() {
        // The server replies with a welcome, and session setup waits for that reply.
        val subscribeMsg = Protocol.SubscribeMessage.forChannel()
        send(Protocol.toJson(subscribeMsg))
        Log.d(TAG, "Sent subscribe: ${Protocol.toJson(subscribeMsg).take(100)}")
    }

    /**
     * Se llama tras el primer welcome.
     */
    private fun sendHello() {
        // The timestamp is in whole seconds, and os_version is the SDK level as text, for example
        // "34".
        val hello = Protocol.HelloMessage(
            device_name = deviceName,
            device_type = deviceType,
            app_version = "1.0.0",
            os_version = Build.VERSION.SDK_INT.toString(),
            timestamp = System.currentTimeMillis() / 1000
        )
        send(Protocol.toJson(hello))
        Log.d(TAG, "Sent hello")
    }

    /**
     * Maneja mensajes recibidos del servidor.
     */
    private fun handleMessage(text: String) {
        // Pongs are detected on the raw text before envelope parsing; the "pong" branch below
        // covers those that reach the envelope path anyway.
        if (Protocol.isPong(text)) {
            callback?.onPong()
            return
        }

        // Text that does not parse is logged, cut to 100 characters, and dropped.
        val envelope = Protocol.parseEnvelope(text)
        if (envelope == null) {
            Log.w(TAG, "Failed to parse message: ${text.take(100)}")
            return
        }

        when (envelope.type) {
            "token_expired" -> handleTokenExpired()
            "ping" -> handlePing(envelope)
            "pong" -> callback?.onPong()
            "error" -> handleErrorMessage(envelope)
            "print_ticket" -> handlePrintTicket(envelope)
            "welcome" -> handleWelcome(envelope)
            else -> Log.d(TAG, "Unhandled message type: ${envelope.type}")
        }
    }

    private fun handleWelcome(envelope: Protocol.Envelope) {
        deviceId = envelope.device_id
        tenantSlug = envelope.tenant?.slug
        tenantName = envelope.tenant?.name
        supportedActions = envelope.supported_actions
        // Every welcome, repeated ones included, overwrites the session fields.
        serverTime = envelope.server_time ?: 0L
        Log.i(TAG, "Welcome! device_id=$deviceId, tenant=$tenantSlug")

        // Only the first welcome after a connect or disconnect runs hello and the timers; later
        // welcomes only refresh fields and notify.
        if (!isSubscribed) {
            isSubscribed = true
            sendHello()
            startHeartbeat()
            startStatusReport()
        }
        // Missing values reach the callback as device id 0, name "Desconocido" and an empty slug.
        callback?.onWelcome(deviceId ?: 0, tenantName ?: tenantSlug ?: "Desconocido", tenantSlug ?: "", serverTime)
    }

    /**
     * Responde al ping del servidor con su mismo timestamp.
     */
    private fun handlePing(envelope: Protocol.Envelope) {
        // Echoes the server's timestamp; when it is absent, the current time in seconds is used.
        val ts = envelope.timestamp ?: (System.currentTimeMillis() / 1000)
        val pong = Protocol.Pong(type = "pong", timestamp = ts)
        send(Protocol.toJson(pong))
    }

    private fun handlePrintTicket(envelope: Protocol.Envelope) {
        // A ticket without job_id or payload is dropped with no ack, so the server never sees it
        // accepted.
        val jobId = envelope.job_id ?: run {
            Log.e(TAG, "print_ticket without job_id")
            return
        }
        val ticketPayload = envelope.payload ?: run {
            Log.e(TAG, "print_ticket without payload for job $jobId")
            return
        }
        // A ticket without print_options gets a fixed default set.
        val printOptions = envelope.print_options ?: Protocol.PrintOptionsData(80, "normal", 1, true)

        val jobAck = Protocol.JobAckMessage(
            job_id = jobId,
            timestamp = System.currentTimeMillis() / 1000
        )
        // The ack goes out before the job reaches the callback, so it confirms receipt only; the
        // outcome is reported later through sendJobDone or sendJobError.
        send(Protocol.toJson(jobAck))

        val job = TicketJob(
            jobId = jobId,
            priority = envelope.priority ?: 0,
            payload = ticketPayload,
            printOptions = printOptions
        )
        Log.i(TAG, "Received print job: $jobId (${ticketPayload.ticket_type})")
        callback?.onPrintJob(job)
    }

    private fun handleTokenExpired() {
        Log.w(TAG, "Token expired")
        callback?.onTokenExpired()
    }

    private fun handleErrorMessage(envelope: Protocol.Envelope) {
        val msg = envelope.message ?: envelope.error_message ?: "Unknown error"
        Log.e(TAG, "Server error: $msg")
        callback?.onError(msg)
    }

    // ─── Comandos salientes ────────────────────────────────────────────────────

    /**
     * Envía un mensaje de texto plano al servidor WebSocket.
     */
    fun send(message: String): Boolean {
        // Nothing is queued here: with no socket the message is lost and false is returned;
        // otherwise the result of PrintAgentWebSocket.send is passed through.
        return webSocket?.send(message) ?: false
    }

    /**
     * Notifica al servidor que un job fue procesado exitosamente.
     */
    fun sendJobDone(jobId: String, pagesPrinted: Int) {
        val done = Protocol.JobDoneMessage(
            job_id = jobId,
            pages_printed = pagesPrinted,
            timestamp = System.currentTimeMillis() / 1000
        )
        send(Protocol.toJson(done))
    }

    /**
     * Notifica al servidor que un job falló.
     */
    fun sendJobError(jobId: String, errorCode: String, errorMessage: String, retryable: Boolean) {
        val error = Protocol.JobErrorMessage(
            job_id = jobId,
            error_code = errorCode,
            error_message = errorMessage,
            retryable = retryable,
            timestamp = System.currentTimeMillis() / 1000
        )
        send(Protocol.toJson(error))
    }

    // ─── Heartbeat ─────────────────────────────────────────────────────────────

    /**
     * Inicia el heartbeat: envía un ping periódicamente.
     */
    private fun startHeartbeat() {
        stopHeartbeat()
        // Each run reschedules itself even while disconnected, sending a ping only when connected;
        // the loop ends only when stopHeartbeat removes it and clears the field.
        pingRunnable = Runnable {
            if (isConnected) {
                val ping = Protocol.PingMessage(timestamp = System.currentTimeMillis() / 1000)
                send(Protocol.toJson(ping))
            }
            pingRunnable?.let {
                mainHandler.postDelayed(it, PING_INTERVAL_MS)
            }
        }
        // The first ping goes out one interval after the welcome, not immediately.
        mainHandler.postDelayed(pingRunnable!!, PING_INTERVAL_MS)
    }

    private fun stopHeartbeat() {
        pingRunnable?.let { mainHandler.removeCallbacks(it) }
        pingRunnable = null
    }

    /**
     * Inicia el reporte periódico de estado (cada 60 segundos).
     */
    private fun startStatusReport() {
        stopStatusReport()
        // Same self-rescheduling pattern as the heartbeat; the tick only asks the owner for status
        // and sends nothing itself.
        statusRunnable = Runnable {
            if (isConnected) {
                callback?.onRequestStatus()
            }
            statusRunnable?.let {
                mainHandler.postDelayed(it, STATUS_INTERVAL_MS)
            }
        }
        mainHandler.postDelayed(statusRunnable!!, STATUS_INTERVAL_MS)
    }

    private fun stopStatusReport() {
        statusRunnable?.let { mainHandler.removeCallbacks(it) }
        statusRunnable = null
    }

    /**
     * Envía un reporte de estado al servidor.
     */
    fun sendStatus(
        printerConnected: Boolean,
        paperStatus: String,
        paperLevel: Int,
        lastError: String?
    ) {
        val status = Protocol.StatusMessage(
            printer_connected = printerConnected,
            paper_status = paperStatus,
            paper_level_percent = paperLevel,
            last_error = lastError,
            timestamp = System.currentTimeMillis() / 1000
        )
        send(Protocol.toJson(status))
    }

    // ─── Limpieza ───────────────────────────────────────────────────────────────

    /**
     * Destruye todos los recursos.
     */
    fun destroy() {
        // The callback is cleared after disconnect, so any late listener events are ignored by the
        // null-safe calls.
        disconnect()
        callback = null
    }

    companion object {
        private const val TAG = "WSManager"
        /**
         * Ping every 30 seconds and status request every 60 seconds, both in milliseconds for
         * Handler.postDelayed.
         */
        private const val PING_INTERVAL_MS = 30_000L
        private const val STATUS_INTERVAL_MS = 60_000L
    }
}
