/*
 * Checks the JSON wire format that Protocol uses. parseEnvelope reads server messages, and the
 * same call gives both print_ticket and welcome fields, with null for bad input. toJson writes
 * outgoing messages under their snake_case keys. isPong picks out pong replies.
 */
package com.belsatec.agent.websocket

import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtocolTest {

    /**
     * Parses toJson's output back and keeps only the top-level keys, so these checks ignore key
     * order and values.
     */
    private fun keys(message: Any) = JsonParser.parseString(Protocol.toJson(message)).asJsonObject.keySet()

    @Test
    fun parsesServerEnvelopes() {
        val ticket = Protocol.parseEnvelope("""{"type":"print_ticket","job_id":"job-7","priority":2,
            "payload":{"ticket_type":"pos_sale","items":[{"name":"Cafe","quantity":3}],"summary":{"total":12.5},
            "payment":{"method":"card"}},"print_options":{"paper_width_mm":58,"copies":2,"auto_cut":false}}""")!!
        assertEquals("job-7", ticket.job_id)
        assertEquals(2, ticket.priority)
        assertEquals(3, ticket.payload!!.items!!.single().quantity)
        assertEquals(12.5, ticket.payload!!.summary!!.total!!, 0.0)
        assertEquals("card", ticket.payload!!.payment!!.method)
        assertEquals(58, ticket.print_options!!.paper_width_mm)

        val welcome = Protocol.parseEnvelope("""{"type":"welcome","device_id":4,"tenant":{"slug":"s","name":"N"},
            "supported_actions":["print_ticket"],"server_time":1700000000}""")!!
        assertEquals(4, welcome.device_id)
        assertEquals("N", welcome.tenant!!.name)
        // Asserting against the Long 1700000000L passes only if server_time is read as a Long,
        // since a boxed Integer never equals a Long.
        assertEquals(1700000000L, welcome.server_time)

        // Malformed and empty text must give null rather than throw.
        assertNull(Protocol.parseEnvelope("not json {"))
        assertNull(Protocol.parseEnvelope(""))
    }

    @Test
    fun outgoingMessagesUseTheWireKeys() {
        // The type key is expected even though it is never passed, so each message class must set
        // it by itself.
        assertEquals(setOf("type", "device_name", "device_type", "app_version", "platform", "os_version", "timestamp"),
            keys(Protocol.HelloMessage(device_name = "Caja", device_type = "thermal_80mm", app_version = "1", os_version = "35", timestamp = 1)))
        assertEquals(setOf("type", "job_id", "error_code", "error_message", "retryable", "timestamp"),
            keys(Protocol.JobErrorMessage(job_id = "j", error_code = "c", error_message = "m", retryable = true, timestamp = 1)))
        assertEquals(setOf("type", "job_id", "pages_printed", "timestamp"),
            keys(Protocol.JobDoneMessage(job_id = "j", pages_printed = 1, timestamp = 1)))
        // A null last_error is left out.
        assertEquals(setOf("type", "printer_connected", "paper_status", "paper_level_percent", "timestamp"),
            keys(Protocol.StatusMessage(printer_connected = true, paper_status = "ok", paper_level_percent = 100, last_error = null, timestamp = 1)))
        // The identifier is a JSON string nested inside the outer object, so its quotes appear
        // escaped.
        assertEquals("""{"command":"subscribe","identifier":"{\"channel\":\"PrintAgentChannel\"}"}""",
            Protocol.toJson(Protocol.SubscribeMessage.forChannel()))
    }

    @Test
    fun recognisesPongs() {
        assertTrue(Protocol.isPong("""{"type":"pong","timestamp":1}"""))
        assertFalse(Protocol.isPong("""{"type":"ping"}"""))
        // A null type and an array holding "pong" must both be rejected, so isPong has to check
        // the JSON's shape, not just its text.
        assertFalse(Protocol.isPong("""{"type":null}"""))
        assertFalse(Protocol.isPong("""["pong"]"""))
    }
}
