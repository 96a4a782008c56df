/*
 * Renders tickets with ThermalReceiptRenderer and checks the bytes read as text. It covers the
 * sale layout, the fiscal invoice with its total spelled out in Spanish, the proforma layout, and
 * how copies and auto_cut shape the output. Jobs are built through the same Protocol parsing that
 * server messages go through.
 */
package com.belsatec.agent.printer

import com.belsatec.agent.printedText
import com.belsatec.agent.websocket.Protocol
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** A print job of [payload] with [options], as the server's print_ticket brings it. */
fun job(payload: String, options: String = """{"paper_width_mm":80,"copies":1,"auto_cut":true}"""): TicketJob {
    // Wraps payload and options in a print_ticket envelope so they parse as a server message
    // would; the default options ask for 80 mm paper, one copy and a cut.
    val envelope = Protocol.parseEnvelope("""{"type":"print_ticket","payload":$payload,"print_options":$options}""")!!
    return TicketJob("job-1", 0, envelope.payload!!, envelope.print_options!!)
}

class ThermalReceiptRendererTest {

    private val renderer = ThermalReceiptRenderer()
    private val sale = File("stubs/sample_ticket.json").readText()
    private val cut = byteArrayOf(0x1D, 0x56, 0x00)

    /**
     * A fiscal invoice whose single item, taxed amount and total all equal total, so the spelled
     * amount depends on that one number.
     */
    private fun fiscal(total: Double) = """{"ticket_type":"pos_sale","fiscal_mode":true,"tenant_name":"Cafe Central",
        "tenant_rtn":"08011999000001","cai":"ABC-123","invoice_number":"000-001-01-00000123",
        "cai_range_from":"00000001","cai_range_to":"00001000",
        "items":[{"name":"Cafe","quantity":1,"unit_price":$total,"total":$total}],
        "summary":{"taxed_15_amount":$total,"total":$total},"payment_method":"efectivo"}"""

    private fun ByteArray.endsWith(tail: ByteArray) = size >= tail.size && copyOfRange(size - tail.size, size).contentEquals(tail)

    @Test
    fun saleReceiptLayout() {
        val bytes = renderer.render(job(sale))
        val text = printedText(bytes)

        assertArrayEquals(byteArrayOf(0x1B, 0x40), bytes.copyOfRange(0, 2))
        for (line in listOf("CAFE CENTRAL", "RECIBO DE VENTA", "No. 000-001-01-00000123",
            "Fecha: 17/12/2026 12:30", "  Cafe americano", "Subtotal:", "ISV 15%:", "Cambio: L 1.25")) {
            assertTrue(line, text.contains(line))
        }
        // The 6-character label, 34 spaces and the 8-character amount make a 48-character line for
        // this total.
        assertTrue(text.contains("TOTAL:" + " ".repeat(34) + "L 118.75"))
        assertFalse(text.contains("CAI"))
        assertFalse(bytes.contains('?'.code.toByte()))
        assertTrue(bytes.endsWith(cut))
    }

    @Test
    fun fiscalInvoiceLayoutSpellsTheTotalToPay() {
        val text = printedText(renderer.render(job(fiscal(614.13))))
        for (line in listOf("FACTURA", "RTN: 08011999000001", "CAI: ABC-123", "Cliente: Consumidor Final",
            "Rango Autorizado: 00000001 A 00001000", "L 614.13",
            "SON: SEISCIENTOS CATORCE LEMPIRAS CON 13/100 cts\n", "EFECTIVO: L 675.54")) {
            assertTrue(line, text.contains(line))
        }
    }

    @Test
    fun amountInWordsFollowsTheTotal() {
        // Newlines become spaces so a phrase wrapped across lines still matches; 21,345.5 expects
        // its words with 50/100 cts, and 2,000,000.99 expects DOS MILLONES with 99/100 cts.
        mapOf(
            100.0 to "CIEN LEMPIRAS CON 00/100 cts",
            101.0 to "CIENTO UNO LEMPIRAS",
            1_000.0 to "SON: MIL LEMPIRAS",
            21_345.5 to "VEINTIUN MIL TRESCIENTOS CUARENTA Y CINCO LEMPIRAS CON 50/100 cts",
            1_000_000.0 to "SON: UN MILLON LEMPIRAS",
            2_000_000.99 to "SON: DOS MILLONES LEMPIRAS CON 99/100 cts",
        ).forEach { (total, words) ->
            val text = printedText(renderer.render(job(fiscal(total)))).replace('\n', ' ')
            assertTrue(words, text.contains(words))
        }
    }

    @Test
    fun proformaLayoutWinsOverFiscalMode() {
        // ticket_type proforma comes with fiscal_mode true, and the proforma layout must still
        // win, with no amount in words.
        val text = printedText(renderer.render(job("""{"ticket_type":"proforma","fiscal_mode":true,"cashier_name":"",
            "items":[{"name":"Cafe","quantity":2,"unit_price":50.0}],"subtotal":100.0,"discount":10.0,"total":90.0}""")))
        for (line in listOf("PROFORMA", "Generada por: JUAN PEREZ", "2 x Cafe", "Subtotal C/Descuento:",
            "Propina Propuesta:", "Esto no es una factura, no tiene validez fiscal.")) {
            assertTrue(line, text.contains(line))
        }
        assertFalse(text.contains("SON:"))
    }

    @Test
    fun copiesRepeatTheTicketAndCutFollowsAutoCut() {
        val one = renderer.render(job(sale))
        val two = renderer.render(job(sale, """{"copies":2}"""))
        // Two copies are one render, three separating bytes, then the render again; copies 0 still
        // yields one render.
        assertArrayEquals(one + byteArrayOf(0x1B, 0x64, 0x03) + one, two)
        assertArrayEquals(one, renderer.render(job(sale, """{"copies":0}""")))

        val uncut = renderer.render(job(sale, """{"auto_cut":false}"""))
        assertFalse(uncut.endsWith(cut))
        // Turning auto_cut off makes the output exactly six bytes shorter, twice the length of the
        // cut sequence.
        assertEquals(one.size - 6, uncut.size)
    }
}
