/*
 * Defines the JSON messages exchanged over a WebSocket between a server and an Android print
 * agent, with Gson helpers to convert them. Incoming text is parsed into one flat Envelope whose
 * nullable fields cover every inbound kind (job, welcome, ping, error), and callers tell the kinds
 * apart by its type field. Outgoing messages are separate data classes whose type or command field
 * defaults to a fixed tag, so callers pass only the payload fields and serialize the result with
 * toJson. Property names are snake_case so they match the JSON keys directly. All conversion goes
 * through one shared Gson instance.
 */
package com.belsatec.agent.websocket

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonParser

object Protocol {

    /**
     * A default GsonBuilder applies no naming policy, so keys match property names exactly, and it
     * leaves out null fields when serializing.
     */
    private val gson: Gson = GsonBuilder().create()

    // ─── Envelopes (Server → Android) ────────────────────────────────────────

    data class Envelope(
        val type: String?,
        // job
        val job_id: String?,
        val priority: Int?,
        val payload: PrintTicketPayload?,
        val print_options: PrintOptionsData?,
        // welcome
        val device_id: Int?,
        val token_refreshed: Boolean?,
        val expires_in_days: Int?,
        val tenant: TenantInfo?,
        val supported_actions: List<String>?,
        val server_time: Long?,
        // ping
        val timestamp: Long?,
        // error
        val message: String?,
        val error_code: String?,
        val error_message: String?,
        val retryable: Boolean?
    )

    /**
     * Gson builds data classes without calling their Kotlin constructors, so a welcome that lacks
     * slug or name still leaves these non-null properties null at runtime.
     */
    data class TenantInfo(val slug: String, val name: String)

    /**
     * Carries both nested breakdowns (summary, payment) and flat totals; every field is nullable,
     * so the server may send any subset and missing keys come through as null.
     */
    data class PrintTicketPayload(
        // Identificación
        val ticket_type: String?,
        val fiscal_mode: Boolean?,
        // Negocio
        val tenant_name: String?,
        val tenant_address: String?,
        val tenant_phone: String?,
        val tenant_rtn: String?,
        // Fiscal
        val cai: String?,
        val cai_expiry: String?,
        val cai_range_from: String?,
        val cai_range_to: String?,
        val authorization_range: String?,
        // Contenido
        val logo_url: String?,
        val invoice_number: String?,
        val branch_name: String?,
        val datetime: String?,
        val cashier_name: String?,
        val customer_rtn: String?,
        val customer_name: String?,
        val items: List<TicketItem>?,
        val promotions: List<TicketPromotion>?,
        val summary: Summary?,
        val payment: Payment?,
        // Flat totals
        val subtotal: Double?,
        val discount: Double?,
        val tax_15: Double?,
        val tax_18: Double?,
        val exempt_amount: Double?,
        val exonerated_amount: Double?,
        val total: Double?,
        val payment_method: String?,
        val change: Double?,
        // Textos
        val corporate_footer: String?,
        val fiscal_footer: String?,
        val thank_you_message: String?
    )

    data class TicketItem(
        val name: String?,
        val variant: String?,
        val quantity: Int?,
        val price: Double?,
        val unit_price: Double?,
        val discount: Double?,
        val tax_rate: Double?,
        val tax_amount: Double?,
        val subtotal: Double?,
        val total: Double?
    )

    /**
     * The discount here is an integer count of cents, unlike the Double amounts used elsewhere in
     * the ticket.
     */
    data class TicketPromotion(
        val name: String?,
        val units: Int?,
        val discount_cents: Int?
    )

    data class Summary(
        val items_count: Int?,
        val total_quantity: Int?,
        val subtotal: Double?,
        val discount_total: Double?,
        val exempt_amount: Double?,
        val taxed_15_amount: Double?,
        val tax_15_amount: Double?,
        val taxed_18_amount: Double?,
        val tax_18_amount: Double?,
        val exonerated_amount: Double?,
        val total: Double?
    )

    data class Payment(
        val method: String?,
        val amount_paid: Double?,
        val change: Double?
    )

    /**
     * Absent options arrive as null.
     */
    data class PrintOptionsData(
        val paper_width_mm: Int?,
        val font_size: String?,
        val copies: Int?,
        val auto_cut: Boolean?
    )

    // ─── Envelopes (Android → Server) ────────────────────────────────────────

    data class HelloMessage(
        val type: String = "hello",
        val device_name: String,
        val device_type: String,
        val app_version: String,
        val platform: String = "android",
        val os_version: String,
        val timestamp: Long
    )

    /**
     * With the default Gson, a null last_error is left out of the sent JSON rather than written as
     * null.
     */
    data class StatusMessage(
        val type: String = "status",
        val printer_connected: Boolean,
        val paper_status: String,
        val paper_level_percent: Int,
        val last_error: String?,
        val timestamp: Long
    )

    data class JobAckMessage(
        val type: String = "job_ack",
        val job_id: String,
        val timestamp: Long
    )

    data class JobDoneMessage(
        val type: String = "job_done",
        val job_id: String,
        val pages_printed: Int,
        val timestamp: Long
    )

    /**
     * The retryable flag travels with the error code so the server can decide whether to resend
     * the job.
     */
    data class JobErrorMessage(
        val type: String = "job_error",
        val job_id: String,
        val error_code: String,
        val error_message: String,
        val retryable: Boolean,
        val timestamp: Long
    )

    data class PingMessage(
        val type: String = "ping",
        val timestamp: Long
    )

    /**
     * Unlike the outgoing messages, type has no default here and must be given explicitly.
     */
    data class Pong(val type: String, val timestamp: Long)

    // ─── Welcome message ─────────────────────────────────────────────────────

    data class Welcome(
        val type: String,
        val device_id: Int,
        val token_refreshed: Boolean,
        val expires_in_days: Int,
        val tenant: TenantInfo,
        val supported_actions: List<String>,
        val server_time: Long
    )

    // ─── Subscribe a ActionCable ─────────────────────────────────────────────

    data class SubscribeMessage(
        val command: String = "subscribe",
        val identifier: String  // JSON string con { "channel": "<channel>" }
    ) {
        companion object {
            /**
             * The identifier is itself a JSON string, so toJson escapes it inside the outer
             * object: the default channel gives
             * {"command":"subscribe","identifier":"{\"channel\":\"PrintAgentChannel\"}"}.
             */
            fun forChannel(channel: String = "PrintAgentChannel"): SubscribeMessage {
                return SubscribeMessage(
                    identifier = """{"channel":"$channel"}"""
                )
            }
        }
    }

    // ─── Helpers de parsing ──────────────────────────────────────────────────

    fun parseEnvelope(json: String): Envelope? {
        // Any parse failure, such as malformed JSON or a field of the wrong type, is turned into
        // null, so callers only need a null check.
        return try {
            gson.fromJson(json, Envelope::class.java)
        } catch (e: Exception) {
            null
        }
    }

    fun toJson(obj: Any): String = gson.toJson(obj)

    /**
     * Checks only the top-level type field without mapping the message to a class.
     */
    fun isPong(json: String): Boolean {
        return try {
            // A non-object root, a missing key, or a type that is an object or JSON null makes
            // asJsonObject or asString throw, which is caught below and reported as false.
            val type: JsonElement? = JsonParser.parseString(json).asJsonObject.get("type")
            type?.asString == "pong"
        } catch (e: Exception) {
            false
        }
    }
}
