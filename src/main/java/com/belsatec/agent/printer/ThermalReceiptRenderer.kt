package com.belsatec.agent.printer

import com.belsatec.agent.websocket.Protocol
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.text.NumberFormat
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

/**
 * Renders ticket payloads into ESC/POS byte streams.
 *
 * All commands use [b] (vararg → byte with & 0xFF mask) so that values > 127 are
 * correctly masked as unsigned bytes instead of being silently dropped.
 *
 * Text lines are encoded with windows-1252; the QR payload is encoded with ISO-8859-1.
 */
class ThermalReceiptRenderer {

    companion object {
        private const val TAG = "ReceiptRenderer"

        private const val LF  = 0x0A   // Line Feed

        // Printer char widths
        private const val WIDTH_58MM = 32
        private const val WIDTH_76MM = 42
        private const val WIDTH_80MM = 48

        // Encoding used for printed text lines.
        private val WINDOWS_1252: Charset = Charset.forName("windows-1252")

        // Spanish number words in the invoice's plain capitals (no accents), 0-29, tens, hundreds.
        private val UNITS = listOf(
            "CERO", "UNO", "DOS", "TRES", "CUATRO", "CINCO", "SEIS", "SIETE", "OCHO", "NUEVE",
            "DIEZ", "ONCE", "DOCE", "TRECE", "CATORCE", "QUINCE", "DIECISEIS", "DIECISIETE",
            "DIECIOCHO", "DIECINUEVE", "VEINTE", "VEINTIUNO", "VEINTIDOS", "VEINTITRES",
            "VEINTICUATRO", "VEINTICINCO", "VEINTISEIS", "VEINTISIETE", "VEINTIOCHO", "VEINTINUEVE",
        )
        private val TENS = listOf(
            "", "", "", "TREINTA", "CUARENTA", "CINCUENTA", "SESENTA", "SETENTA", "OCHENTA", "NOVENTA",
        )
        private val HUNDREDS = listOf(
            "", "CIENTO", "DOSCIENTOS", "TRESCIENTOS", "CUATROCIENTOS", "QUINIENTOS", "SEISCIENTOS",
            "SETECIENTOS", "OCHOCIENTOS", "NOVECIENTOS",
        )

        /**
         * Build a ByteArray from integer byte values, masking each to 0-255 so that
         * values > 127 are stored as negative Kotlin bytes
         * but written correctly to an OutputStream (two's-complement = unsigned byte).
         */
        private fun b(vararg values: Number): ByteArray =
            ByteArray(values.size) { i -> (values[i].toInt() and 0xFF).toByte() }
    }

    // ─── Public API ─────────────────────────────────────────────────────────────

    /**
     * Render a [TicketJob] into ESC/POS bytes ready to send to a thermal printer.
     * Picks the proforma, fiscal or generic layout based on ticket type and fiscal mode.
     *
     * @param job The print job to render.
     * @return Complete ESC/POS byte array ready for raw printer send.
     */
    fun render(job: TicketJob): ByteArray {
        val data = job.payload
        val paperWidth = job.paperWidth
        val copies = job.copies
        val autoCut = job.autoCut
        val width = getMaxChars(paperWidth)
        val output = ByteArrayOutputStream()

        // Order matters: proforma is checked first, so a proforma ticket with fiscal_mode true
        // still gets the proforma layout.
        val ticketBytes = when {
            data.ticket_type == "proforma" -> renderProformaTicket(data, width, autoCut)
            data.fiscal_mode == true -> renderFiscalTicket(data, width, autoCut)
            else -> buildTicketBytes(data, width, autoCut)
        }

        // A copies value of 0 or less yields an empty array. Each copy starts with its own ESC @,
        // so modes left on by one copy are reset for the next. ESC d 3 feeds three lines only
        // between copies, never after the last one.
        for (copy in 0 until copies) {
            output.write(ticketBytes)
            // ESC d 3 between copies
            if (copy < copies - 1) output.write(b(0x1B, 0x64, 0x03))
        }

        return output.toByteArray()
    }

    /**
     * Test-page renderer — simple branded page for printer setup verification.
     *
     * @param printerName Name of the printer being tested.
     * @param paperWidth  Paper width in mm.
     * @return ESC/POS bytes for a test page.
     */
    fun renderTestPage(printerName: String, paperWidth: Int): ByteArray {
        val width = getMaxChars(paperWidth)
        val output = ByteArrayOutputStream()
        output.write(initPrinter())
        output.write(setAlign(1)) // center
        output.write(textLine("BELSATEC PRINT AGENT", width, bold = true, doubleSize = true))
        output.write(textLine("Prueba de Impresión", width))
        output.write(feed(1))
        output.write(horizontalDivider(width, '-'))
        output.write(textLine("Impresora: $printerName", width))
        // Date() prints in its default toString form in the JVM zone, not through
        // convertUtcToHonduras.
        output.write(textLine("Fecha: ${Date()}", width))
        output.write(horizontalDivider(width, '-'))
        output.write(textLine("Impresión exitosa", width))
        output.write(feed(4))
        // The test page always cuts, with no autoCut check.
        output.write(cutPaper())
        return output.toByteArray()
    }

    // ─── Build ticket from payload ──────────────────────────────────────────────

    private fun buildTicketBytes(data: Protocol.PrintTicketPayload, width: Int, autoCut: Boolean): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(initPrinter())
        out.write(renderHeader(data, width))
        out.write(renderItems(data, width))
        out.write(renderTotals(data, width))
        out.write(renderFooter(data, width))
        // QR code with the CAI — fiscal mode only
        if (data.fiscal_mode == true && !data.cai.isNullOrBlank()) {
            out.write(renderQR(data.cai, width))
        }
        out.write(renderCorporateFooter(width))
        // Without autoCut the ticket ends after the corporate footer, with no extra feed or cut.
        if (autoCut) {
            out.write(feed(3))
            out.write(cutPaper())
        }
        return out.toByteArray()
    }

    // ─── Header ─────────────────────────────────────────────────────────────────

    private fun renderHeader(data: Protocol.PrintTicketPayload, width: Int): ByteArray {
        val out = ByteArrayOutputStream()

        // Tenant name — centred, bold, double-size
        out.write(setAlign(1))
        data.tenant_name?.let { out.write(textLine(it.uppercase(), width, bold = true, doubleSize = true)) }
        // Tenant address
        data.tenant_address?.let { out.write(textLine(it, width)) }
        // Phone, and RTN in fiscal mode
        data.tenant_phone?.let { out.write(textLine("Tel: $it", width)) }
        if (data.fiscal_mode == true) {
            data.tenant_rtn?.let { out.write(textLine("RTN: $it", width)) }
        }
        out.write(horizontalDivider(width))

        // Ticket type label — shown when set.
        data.ticket_type?.let {
            val isSale = it == "pos_sale"
            // In fiscal mode "pos_sale" prints FACTURA, and otherwise RECIBO DE VENTA. Any other
            // type prints uppercased.
            val label = if (isSale && data.fiscal_mode == true) "FACTURA" else if (isSale) "RECIBO DE VENTA" else it.uppercase()
            out.write(textLine(label, width, bold = true, align = 1))
        }
        // Invoice number — always shown when set
        data.invoice_number?.let { out.write(textLine("No. $it", width, bold = true, align = 1)) }

        if (data.fiscal_mode == true) {
            data.cai?.let { out.write(textLine("CAI: $it", width)) }
        }

        out.write(horizontalDivider(width))

        // Branch + datetime
        out.write(setAlign(0))
        data.branch_name?.let { out.write(textLine("Sucursal: $it", width)) }
        data.datetime?.let { out.write(textLine("Fecha: ${convertUtcToHonduras(it)}", width)) }
        data.cashier_name?.let { out.write(textLine("Cajero: $it", width)) }

        // Customer info
        data.customer_name?.let { out.write(textLine("Cliente: $it", width)) }
        if (data.fiscal_mode == true) {
            data.customer_rtn?.let { out.write(textLine("RTN Cliente: $it", width)) }
        }

        out.write(horizontalDivider(width))

        // Column header: ARTICULO          CANT  PRECIO
        out.write(
            textLine(
                padRight("ARTÍCULO", width - 12) + padLeft("CANT", 5) + padLeft("PRECIO", 7),
                width, bold = true,
            ),
        )
        out.write(horizontalDivider(width, '-'))

        return out.toByteArray()
    }

    // ─── Line items ─────────────────────────────────────────────────────────────

    private fun renderItems(data: Protocol.PrintTicketPayload, width: Int): ByteArray {
        val out = ByteArrayOutputStream()
        // Null items are treated as empty, and a placeholder line replaces the list.
        val items = data.items ?: emptyList()

        if (items.isEmpty()) {
            out.write(textLine("(Sin artículos)", width))
            return out.toByteArray()
        }

        // Locale.US fixes comma grouping and a dot decimal regardless of device locale: 1234.5
        // prints "1,234.50".
        val dec = NumberFormat.getNumberInstance(Locale.US).apply {
            minimumFractionDigits = 2; maximumFractionDigits = 2
        }

        for (item in items) {
            val itemName = item.name ?: "Artículo"
            // unit_price wins over price, and a missing price is 0.0. A missing quantity counts as
            // 1.
            val unitPrice = item.unit_price ?: item.price ?: 0.0
            val qty = item.quantity ?: 1

            // Line 1: item name, wrapped, every line indented 2 spaces
            val priceCol = width - 12
            // The name wraps to width - 12 with a two-space indent, leaving room for the price
            // columns.
            out.write(wrapText(itemName, priceCol))

            // Line 2: qty + unit price right-aligned
            val xLine = padRight("", 2) + padLeft(qty.toString(), 5) +
                    padLeft("L ${dec.format(unitPrice)}", 10)
            out.write(textLine(xLine, width))

            // Optional: subtotal line if qty > 1 or a variant is present
            val lineTotal = item.total ?: (qty * unitPrice)
            val variant = item.variant
            // The Subtotal row appears only for qty above 1 or a non-blank variant.
            if (qty > 1 || (variant != null && variant.isNotBlank())) {
                val subLine = padRight("Subtotal:", width - 10) + padLeft("L ${dec.format(lineTotal)}", 10)
                out.write(textLine(subLine, width))
            }

            // ISV line
            val itemTaxAmt = item.tax_amount
            // Tax rows appear only for a positive tax_amount. toInt truncates the rate, e.g. 15.0
            // prints "ISV 15%".
            if (itemTaxAmt != null && itemTaxAmt > 0) {
                val taxPct = item.tax_rate ?: 0.0
                val taxLabel = "ISV ${taxPct.toInt()}%:"
                val taxLine = padRight(taxLabel, width - 10) + padLeft("L ${dec.format(itemTaxAmt)}", 10)
                out.write(textLine(taxLine, width))
            }
        }

        return out.toByteArray()
    }

    // ─── Totals ─────────────────────────────────────────────────────────────────

    private fun renderTotals(data: Protocol.PrintTicketPayload, width: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val dec = NumberFormat.getNumberInstance(Locale.US).apply {
            minimumFractionDigits = 2; maximumFractionDigits = 2
        }
        out.write(horizontalDivider(width, '-'))

        // Subtotal
        data.subtotal?.let {
            val v = "L ${dec.format(it)}"
            // The label is padded to width - v.length so the amount ends at the line edge. At
            // width 32, "L 1,234.50" (10) gets a 22-wide label.
            out.write(textLine(padRight("Subtotal:", width - v.length) + v, width))
        }

        // Tax + separate lines for multiple tax bases
        if (data.fiscal_mode == true) {
            (data.exempt_amount ?: 0.0).let { exempt ->
                (data.tax_15 ?: 0.0).let { tax15 ->
                    (data.tax_18 ?: 0.0).let { tax18 ->
                        if (exempt > 0) {
                            val lbl = "Exento:";  val v = "L ${dec.format(exempt)}"
                            out.write(textLine(padRight(lbl, width - v.length) + v, width))
                        }
                        if (tax15 > 0) {
                            val lbl = "ISV 15%:";  val v = "L ${dec.format(tax15)}"
                            out.write(textLine(padRight(lbl, width - v.length) + v, width))
                        }
                        if (tax18 > 0) {
                            val lbl = "ISV 18%:";  val v = "L ${dec.format(tax18)}"
                            out.write(textLine(padRight(lbl, width - v.length) + v, width))
                        }
                        val exonerated = data.exonerated_amount ?: 0.0
                        if (exonerated > 0) {
                            val lbl = "Exonerado:";  val v = "L ${dec.format(exonerated)}"
                            out.write(textLine(padRight(lbl, width - v.length) + v, width))
                        }
                    }
                }
            }
        } else {
            data.tax_15?.let {
                if (it > 0) {
                    val lbl = "ISV 15%:"; val v = "L ${dec.format(it)}"
                    out.write(textLine(padRight(lbl, width - v.length) + v, width))
                }
            }
        }

        // Total — bold, double height
        data.total?.let {
            val lbl = "TOTAL:";  val v = "L ${dec.format(it)}"
            out.write(textLine(padRight(lbl, width - v.length) + v, width, bold = true, doubleSize = true))
        }

        // Payment method and change, only when the payment object lacks them
        if (data.payment?.method == null) {
            data.payment_method?.let { out.write(textLine("Método de pago: $it", width)) }
        }
        if (data.payment?.change == null) {
            data.change?.let {
                // Change is printed only when positive.
                if (it > 0) out.write(textLine("Cambio: L ${dec.format(it)}", width))
            }
        }

        return out.toByteArray()
    }

    // ─── Footer ─────────────────────────────────────────────────────────────────

    private fun renderFooter(data: Protocol.PrintTicketPayload, width: Int): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(horizontalDivider(width))

        // CAI block — fiscal mode only
        if (data.fiscal_mode == true) {
            out.write(setAlign(1))
            val cai = data.cai
            if (cai != null) out.write(textLine("CAI: $cai", width))
            val rangeFrom = data.cai_range_from
            val rangeTo = data.cai_range_to
            if (rangeFrom != null && rangeTo != null) out.write(textLine("Rango: $rangeFrom - $rangeTo", width))
            val caiExpiry = data.cai_expiry
            if (caiExpiry != null) out.write(textLine("Vence: $caiExpiry", width))
            out.write(feed(1))
            data.fiscal_footer?.let { out.write(textLine(it, width)) }
        }

        // Thank you
        data.thank_you_message?.let { out.write(textLine(it, width, bold = false, doubleSize = false, align = 1)) }

        out.write(feed(1))

        return out.toByteArray()
    }

    // ─── Corporate footer ───────────────────────────────────────────────────────

    private fun renderCorporateFooter(width: Int): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(horizontalDivider(width, '-'))
        out.write(setAlign(1))
        out.write(textLine("Impreso en BELSATEC.com", width))
        return out.toByteArray()
    }

    // ─── QR Code (GS ( k) ───────────────────────────────────────────────────────

    /**
     * Print [data] as a QR code using GS ( k.
     * Used for the CAI in fiscal mode.
     */
    private fun renderQR(data: String, width: Int): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(setAlign(1))
        // Only the QR payload uses ISO-8859-1. Printed text lines use windows-1252.
        val dataBytes = data.toByteArray(Charset.forName("ISO-8859-1"))

        // GS ( k — 0x1D 0x28 0x6B
        out.write(b(0x1D, 0x28, 0x6B))                                      // command
        // This completes the command whose first three bytes were written on the line above.
        // Together they form one GS ( k function 65 call, so nothing may be written between them.
        out.write(b(0x04, 0x00, 0x31, 0x41, 0x32, 0x00))                    // function 65 (model 2)
        out.write(b(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x08))        // function 67 (size 8)
        // dataLen counts encoded bytes, not String characters. ISO-8859-1 writes exactly one byte
        // per character, so the two counts agree here.
        val dataLen = dataBytes.size + 3  // data + 3 header bytes for function 80
        // pL and pH count every byte after pH. That is the three header bytes 0x31 0x50 0x30 plus
        // the data, hence size + 3. A 13-byte CAI gives dataLen 16, written as 0x10 0x00: b()
        // masks off the low byte and shr 8 supplies the high byte.
        out.write(b(0x1D, 0x28, 0x6B, dataLen and 0xFF, dataLen shr 8, 0x31, 0x50, 0x30)) // function 80
        out.write(dataBytes)                                               // data
        out.write(b(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30))        // function 81 (print)
        out.write(feed(2))
        return out.toByteArray()
    }

    // ─── Proforma ticket — non-fiscal quotation receipt ─────────────────────────────

    private fun renderProformaTicket(data: Protocol.PrintTicketPayload, width: Int, autoCut: Boolean): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(initPrinter())

        // Parse and convert datetime to Honduras time
        val timeStr = convertUtcToHonduras(data.datetime ?: "")
        // A null or empty cashier name falls back to the fixed placeholder.
        val cashierName = data.cashier_name?.ifEmpty { "JUAN PEREZ" } ?: "JUAN PEREZ"

        val dec = NumberFormat.getNumberInstance(Locale.US).apply {
            minimumFractionDigits = 2; maximumFractionDigits = 2
        }

        // Header: PROFORMA
        out.write(setAlign(1))
        out.write(setBold(true))
        out.write(setDoubleSize(true))
        out.write(textLine("PROFORMA", width))
        out.write(setDoubleSize(false))
        out.write(setBold(false))

        // Branch name
        data.branch_name?.let { out.write(textLine(it, width)) }

        out.write(setAlign(0))
        out.write(textLine("Cliente: Consumidor Final", width))
        out.write(textLine("RTN:", width))
        out.write(textLine("Generada por: $cashierName", width))
        out.write(textLine("Fecha: $timeStr", width))

        out.write(horizontalDivider(width))

        // Column headers: Producto | Precio | Total
        out.write(setBold(true))
        // Use wider product column for text wrapping (width minus price/total columns)
        val priceColWidth = 8
        // Width 32 gives product 16, price 8 and total 8. coerceAtLeast(12) applies only below
        // width 28.
        val productColWidth = (width - priceColWidth * 2).coerceAtLeast(12)
        val header = padRight("Producto", productColWidth) + padRight("Precio", priceColWidth) + "Total"
        out.write(textLine(header, width))
        out.write(setBold(false))
        out.write(horizontalDivider(width))

        // Line items
        val items = data.items ?: emptyList()
        for (item in items) {
            val name = item.name ?: "Artículo"
            val variant = item.variant ?: ""
            val qty = item.quantity ?: 1
            val price = item.unit_price ?: item.price ?: 0.0
            val total = item.total ?: (qty * price)

            // Main product line — wrapped to the product column
            val fullName = if (variant.isNotEmpty()) "$name $variant" else name
            val qtyStr = qty.toString()
            val priceStr = "L ${dec.format(price)}"
            val totalStr = "L ${dec.format(total)}"

            // Proper text wrapping for long product names
            val productNameLines = wrapTextLines(fullName, productColWidth)
            productNameLines.forEachIndexed { index, line ->
                val displayLine = if (index == 0) {
                    // First line: qty x name | price | total
                    padRight("$qtyStr x $line", productColWidth) + padRight(priceStr, priceColWidth) + totalStr
                } else {
                    // Continuation lines: name only, no prefix
                    padRight(line, productColWidth) + padRight("", priceColWidth)
                }
                out.write(textLine(displayLine, width))
            }

            // Modifier line for a single taxed item with zero price
            val itemTaxAmount = item.tax_amount
            // The extra "- name" row appears only for a single, zero-priced item whose tax is
            // positive.
            if (itemTaxAmount != null && itemTaxAmount > 0 && qty == 1 && price == 0.0) {
                val taxLine = padRight("- $fullName", productColWidth) + padRight("", priceColWidth)
                out.write(textLine(taxLine, width))
            }
        }

        out.write(horizontalDivider(width))

        // Totals section
        val summaryData = data.summary
        // Each amount takes summary first, then the top-level payload field, then 0.0. A missing
        // summary falls back per field.
        val subtotal = summaryData?.subtotal ?: data.subtotal ?: 0.0
        val discount = summaryData?.discount_total ?: data.discount ?: 0.0
        val tax15 = summaryData?.tax_15_amount ?: data.tax_15 ?: 0.0
        val tax18 = summaryData?.tax_18_amount ?: data.tax_18 ?: 0.0
        val total = summaryData?.total ?: data.total ?: 0.0

        // Labels are padded to width - 12, so amounts of up to 12 characters end at the line
        // width. At width 32, "L 1,234.50" (10) ends at column 30.
        val totalPriceWidth = width - 12
        fun formatPrice(amount: Double) = "L ${dec.format(amount)}"

        out.write(textLine(padRight("Subtotal:", totalPriceWidth) + formatPrice(subtotal), width))
        out.write(textLine(padRight("Descuento:", totalPriceWidth) + formatPrice(discount), width))
        out.write(textLine(padRight("Subtotal C/Descuento:", totalPriceWidth) + formatPrice(subtotal - discount), width))
        val iv = tax15 + tax18
        if (iv > 0) {
            out.write(textLine(padRight("I.V:", totalPriceWidth) + formatPrice(iv), width))
        }
        // Suggested tip: 10% of the discounted subtotal
        val calculatedSubtotal = subtotal - discount
        // Suggested tip: 500.00 subtotal - 50.00 discount = 450.00, tip 45.00. It is printed only
        // when positive, and the Total line is the payload total without it.
        val tipProposed = calculatedSubtotal * 0.10
        if (tipProposed > 0) {
            out.write(textLine(padRight("Propina Propuesta:", totalPriceWidth) + formatPrice(tipProposed), width))
        }
        out.write(textLine(padRight("Total:", totalPriceWidth) + formatPrice(total), width, bold = true))

        out.write(horizontalDivider(width))

        // Footer: not a fiscal invoice
        out.write(setAlign(1))
        out.write(textLine("Esto no es una factura, no tiene validez fiscal.", width))
        out.write(feed(2))

        // Corporate footer
        out.write(setAlign(1))
        // A null or empty corporate_footer falls back to the default text.
        val corporateFooter = data.corporate_footer?.ifEmpty { "Impreso en BELSATEC.com" } ?: "Impreso en BELSATEC.com"
        out.write(textLine(corporateFooter, width))
        out.write(feed(2))

        // The proforma always feeds two lines after its footer. autoCut adds three more and the
        // cut.
        if (autoCut) {
            out.write(feed(3))
            out.write(cutPaper())
        }
        return out.toByteArray()
    }

    // ─── Fiscal ticket — invoice with CAI data ───────────────────────────────

    private fun renderFiscalTicket(data: Protocol.PrintTicketPayload, width: Int, autoCut: Boolean): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(initPrinter())

        // Parse and convert datetime to Honduras time
        val timeStr = convertUtcToHonduras(data.datetime ?: "")

        // Product column plus two 8-wide columns: 48 gives 32 + 8 + 8, and 32 gives 16 + 8 + 8.
        // coerceAtLeast keeps at least 12 columns.
        val productColWidth = (width - 16).coerceAtLeast(12)
        val dec = NumberFormat.getNumberInstance(Locale.US).apply {
            minimumFractionDigits = 2; maximumFractionDigits = 2
        }
        fun fmt(amount: Double) = "L ${dec.format(amount)}"

        // ═══ HEADER — bold, centered, double-height, UPPERCASE ═══
        out.write(setAlign(1)) // center
        // ESC E persists across textLine calls made without bold. Every line until setBold(false)
        // prints bold.
        out.write(setBold(true))
        out.write(setDoubleSize(true))
        data.tenant_name?.let { out.write(textLine(it.uppercase(), width)) }
        out.write(setDoubleSize(false))
        out.write(setBold(false))
        data.tenant_address?.let {
            out.write(setAlign(1)) // center
            out.write(textLine("Direccion Casa Matriz: $it", width))
        }
        data.branch_name?.let { out.write(setAlign(1)); out.write(textLine("Direccion Establecimiento: $it", width)) }

        // RTN / Telefono / CAI — left-aligned
        out.write(setAlign(0))
        data.tenant_phone?.let { out.write(textLine("Telefono: $it", width)) }
        data.tenant_rtn?.let { out.write(textLine("RTN: $it", width)) }
        data.cai?.let { out.write(textLine("CAI: $it", width)) }

        out.write(horizontalDivider(width))

        // ═══ INVOICE TYPE TITLE — centered, bold, double-height ═══
        out.write(setAlign(1))
        out.write(setBold(true))
        out.write(setDoubleSize(true))
        out.write(textLine("FACTURA", width))
        out.write(setDoubleSize(false))
        out.write(setBold(false))
        out.write(horizontalDivider(width))

        // ═══ INVOICE NUMBER — centered, bold ═══
        out.write(setAlign(1))
        out.write(setBold(true))
        data.invoice_number?.let { out.write(textLine(it, width)) }
        out.write(setBold(false))

        out.write(horizontalDivider(width))

        // ═══ METADATA BLOCK — left-aligned ═══
        out.write(setAlign(0))
        // A null or empty name falls back to "Consumidor Final". The RTN line appears only for a
        // non-empty RTN.
        val customerDisplay = data.customer_name?.ifEmpty { "Consumidor Final" } ?: "Consumidor Final"
        out.write(textLine("Cliente: $customerDisplay", width))
        val customerRtn = data.customer_rtn
        if (!customerRtn.isNullOrEmpty()) {
            out.write(textLine("RTN Cliente: $customerRtn", width))
        }
        out.write(textLine("Fecha: $timeStr", width))
        data.cashier_name?.let { out.write(textLine("Generada por: $it", width)) }
        out.write(textLine("Num. Correl. O/C Exenta:", width))
        out.write(textLine("Num. Correl. Exonerado:", width))
        out.write(textLine("Num. Correl. S.A.G.:", width))

        if (data.payment?.method == null) {
            data.payment_method?.let { out.write(textLine(it.uppercase(), width)) }
        }

        out.write(horizontalDivider(width))

        // ═══ COLUMN HEADER — bold ═══
        out.write(setBold(true))
        out.write(textLine(padRight("Producto", productColWidth) + padRight("Precio", 8) + "Total", width))
        out.write(setBold(false))
        out.write(horizontalDivider(width))

        // ═══ LINE ITEMS — text wrapping, item number prefix ═══
        val items = data.items ?: emptyList()
        items.forEachIndexed { idx, item ->
            val itemName = item.name ?: "Artículo"
            val variant = item.variant ?: ""
            val unitPrice = item.unit_price ?: item.price ?: 0.0
            val lineTotal = item.total ?: ((item.quantity ?: 1) * unitPrice)

            // Item number + name
            val itemNum = "[${idx + 1}]"
            val fullName = if (variant.isNotEmpty()) "$itemName $variant" else itemName

            // Special handling for modifier items (price=0, tax=0)
            val isModifier = unitPrice == 0.0 && (item.tax_amount ?: 0.0) == 0.0
            if (isModifier) {
                val modLine = padRight("- $itemNum $fullName", productColWidth) + padRight("", 8)
                out.write(textLine(modLine, width))
            } else {
                val nameWithNum = "$itemNum $fullName"
                val nameLines = wrapTextLines(nameWithNum, productColWidth)
                val priceStr = fmt(unitPrice)
                val totalStr = fmt(lineTotal)

                nameLines.forEachIndexed { i, line ->
                    val dline = if (i == 0) {
                        padRight(line, productColWidth) + padRight(priceStr, 8) + totalStr
                    } else {
                        padRight(line, productColWidth) + padRight("", 8)
                    }
                    out.write(textLine(dline, width))
                }
            }
        }

        out.write(horizontalDivider(width))

        // ═══ TOTALS SECTION ═══
        val summaryData = data.summary
        // Every amount comes from summary first, then the top-level field, then 0.0, field by
        // field. Here the base falls back to the plain subtotal.
        val taxed15 = summaryData?.taxed_15_amount ?: data.subtotal ?: 0.0
        val discountTotal = summaryData?.discount_total ?: data.discount ?: 0.0
        val tax15 = summaryData?.tax_15_amount ?: data.tax_15 ?: 0.0
        val tax18 = summaryData?.tax_18_amount ?: data.tax_18 ?: 0.0
        val total = summaryData?.total ?: data.total ?: 0.0

        val priceWidth = width - 12

        // Subtotal
        val subtotalVal = taxed15 + tax15 + tax18
        out.write(textLine(padRight("Subtotal:", priceWidth) + fmt(subtotalVal), width))

        // Exempt discounts
        out.write(textLine(padRight("Descuentos Exentos:", priceWidth) + fmt(0.0), width))

        // Taxable discounts
        out.write(textLine(padRight("Descuentos Gravados:", priceWidth) + fmt(discountTotal), width))

        // Delivered (0.00)
        out.write(textLine(padRight("Entregado:", priceWidth) + fmt(0.0), width))

        // Taxed base
        out.write(textLine(padRight("Gravado:", priceWidth) + fmt(taxed15), width))

        // Subtotal with discounts
        val subtotalWithDiscounts = taxed15 - discountTotal
        out.write(textLine(padRight("Subtotal con Descuentos:", priceWidth) + fmt(subtotalWithDiscounts), width))

        // IVA breakdown (only non-zero rates)
        if (tax15 > 0) {
            out.write(textLine(padRight("I.V.A 15%:", priceWidth) + fmt(tax15), width))
        }
        if (tax18 > 0) {
            out.write(textLine(padRight("I.V.A 18%:", priceWidth) + fmt(tax18), width))
        }

        // TOTAL — double-height, bold
        out.write(setDoubleSize(true))
        out.write(textLine(padRight("TOTAL A PAGAR:", priceWidth) + fmt(total), width, bold = true))
        out.write(setDoubleSize(false))

        // Propina (10% of the discounted subtotal) and Total + Propina
        val tip = subtotalWithDiscounts * 0.1
        out.write(textLine(padRight("Propina:", priceWidth) + fmt(tip), width))
        val totalPlusTip = total + tip
        out.write(textLine(padRight("Total + Propina:", priceWidth) + fmt(totalPlusTip), width, bold = true))

        out.write(horizontalDivider(width))

        // ═══ PAYMENT INFO — left-aligned ═══
        out.write(setAlign(0))
        // The total to pay in words; a long amount wraps instead of being cut at the paper width.
        wrapTextLines("SON: ${amountInWords(total)}", width).forEach { out.write(textLine(it, width)) }
        // The method line is printed only when the payment object has no method. Its amount is
        // total plus tip.
        if (data.payment?.method == null) {
            data.payment_method?.let {
                out.write(textLine("${it.uppercase()}: ${fmt(total + tip)}", width))
            }
        }

        out.write(horizontalDivider(width))

        // ═══ FISCAL FOOTER — left-aligned ═══
        out.write(setAlign(0))
        data.cai_expiry?.let { out.write(textLine("Fecha Limite Emision: $it", width)) }
        if (data.cai_range_from != null && data.cai_range_to != null) {
            out.write(textLine("Rango Autorizado: ${data.cai_range_from} A ${data.cai_range_to}", width))
        }
        out.write(textLine("Original: Cliente   Copia: Obligado Tributario Emisor", width))
        out.write(textLine("G = Gravado , E = Exento", width))

        // Thank you message — centered
        out.write(setAlign(1))
        // A null or empty message falls back to the default text.
        val thanks = data.thank_you_message?.ifEmpty { "Gracias por su preferencia. La factura es beneficio de todos, EXIJALA" }
            ?: "Gracias por su preferencia. La factura es beneficio de todos, EXIJALA"
        out.write(textLine(thanks, width))
        out.write(textLine("** BELSATEC POS v 1.0 **", width))

        out.write(feed(2))

        if (autoCut) {
            out.write(feed(3))
            out.write(cutPaper())
        }

        return out.toByteArray()
    }

    /**
     * An amount as the invoice's SON text: 614.13 gives "SEISCIENTOS CATORCE LEMPIRAS CON 13/100 cts".
     */
    private fun amountInWords(amount: Double): String {
        val cents = Math.round(amount * 100)
        return "${spellNumber(cents / 100)} LEMPIRAS CON ${"%02d".format(cents % 100)}/100 cts"
    }

    private fun spellNumber(n: Long): String = when {
        n < 30 -> UNITS[n.toInt()]
        n < 100 -> TENS[(n / 10).toInt()] + if (n % 10 > 0) " Y ${UNITS[(n % 10).toInt()]}" else ""
        n == 100L -> "CIEN"
        n < 1_000 -> HUNDREDS[(n / 100).toInt()] + spellRest(n % 100)
        n < 1_000_000 -> (if (n < 2_000) "MIL" else "${shortOne(spellNumber(n / 1_000))} MIL") + spellRest(n % 1_000)
        n < 2_000_000 -> "UN MILLON" + spellRest(n % 1_000_000)
        else -> "${shortOne(spellNumber(n / 1_000_000))} MILLONES" + spellRest(n % 1_000_000)
    }

    private fun spellRest(n: Long): String = if (n > 0) " ${spellNumber(n)}" else ""

    /** UNO before MIL or MILLONES is UN: 21,000 gives VEINTIUN MIL. */
    private fun shortOne(words: String): String =
        if (words.endsWith("UNO")) words.dropLast(1) else words

    private fun wrapTextLines(text: String, maxWidth: Int): List<String> {
        if (maxWidth <= 0) return listOf(text)
        // Empty or short text returns a single line, so every item prints at least one row.
        if (text.length <= maxWidth) return listOf(text)

        val lines = mutableListOf<String>()
        val words = text.split(" ")
        var currentLine = ""

        // A word longer than maxWidth is kept whole on its own line. The caller's padRight then
        // cuts it to the column width.
        for (word in words) {
            val testLine = if (currentLine.isEmpty()) word else "$currentLine $word"
            if (testLine.length <= maxWidth) {
                currentLine = testLine
            } else {
                if (currentLine.isNotEmpty()) {
                    lines.add(currentLine)
                }
                currentLine = word
            }
        }

        if (currentLine.isNotEmpty()) {
            lines.add(currentLine)
        }

        return lines
    }

    // ─── ESC/POS primitives ─────────────────────────────────────────────────────

    /**
     * ESC @ — Initialize printer (reset all settings to defaults).
     */
    fun initPrinter(): ByteArray =
        b(0x1B, 0x40)

    /** ESC a n — Select justification: 0=left, 1=centre, 2=right. */
    fun setAlign(align: Int): ByteArray =
        b(0x1B, 0x61, align)

    /** ESC E n — Turn emphasised (bold) mode on (n=1) or off (n=0). */
    fun setBold(on: Boolean): ByteArray =
        b(0x1B, 0x45, if (on) 1 else 0)

    /** ESC ! n — Select print mode (double height + double width bit).
     *    0x00 = Normal
     *    0x30 = Double height + double width */
    fun setDoubleSize(on: Boolean): ByteArray =
        b(0x1B, 0x21, if (on) 0x30 else 0x00)

    /**
     * GS V m — Full cut (no partial).
     */
    fun cutPaper(): ByteArray =
        b(0x1D, 0x56, 0x00)

    /** ESC d n — Print and feed n lines. */
    fun feed(lines: Int): ByteArray =
        b(0x1B, 0x64, lines and 0xFF)

    // ─── Helpers ────────────────────────────────────────────────────────────────

    /** Horizontal line spanning [maxChars] characters. */
    fun horizontalDivider(maxChars: Int, char: Char = '='): ByteArray =
        textLine(char.toString().repeat(maxChars), maxChars)

    /**
     * Render a single line of text with optional formatting.
     *
     * @param text      Text to print (already word-wrapped if needed).
     * @param maxChars  Character width of the paper.
     * @param bold      Enable bold/emphasis.
     * @param doubleSize Enable double-height + double-width.
     * @param align     0=left, 1=centre, 2=right (-1 = skip ESC a).
     */
    fun textLine(
        text: String,
        maxChars: Int,
        bold: Boolean = false,
        doubleSize: Boolean = false,
        align: Int = -1,
    ): ByteArray {
        val buf = ByteArrayOutputStream()
        // Alignment is never restored afterwards. With align = -1 the line inherits whichever ESC
        // a was sent last, which is why the renderers call setAlign before each block.
        if (align >= 0) buf.write(setAlign(align))
        if (bold) buf.write(setBold(true))
        if (doubleSize) buf.write(setDoubleSize(true))

        // Truncation counts characters before encoding. windows-1252 writes one byte per
        // character, so at most maxChars text bytes precede the LF.
        val safe = if (text.length > maxChars) text.substring(0, maxChars) else text
        buf.write(safe.toByteArray(WINDOWS_1252))
        // write(Int) emits only the low byte, so LF is the single byte 0x0A.
        buf.write(LF)

        // Size and bold are switched off after the LF, in reverse order of being set, so they
        // apply to this line only.
        if (doubleSize) buf.write(setDoubleSize(false))
        if (bold) buf.write(setBold(false))
        return buf.toByteArray()
    }

    /**
     * Wrap [text] at [maxChars] chars and write each segment as its own line.
     * Every line is indented with two spaces.
     */
    fun wrapText(text: String, maxChars: Int): ByteArray {
        val buf = ByteArrayOutputStream()
        var remaining = text
        // Callers here pass width - 12, which is always 20 or more. A breakAt of 0 would leave
        // remaining unchanged.
        while (remaining.length > maxChars) {
            // Break rule: break at maxChars if that character is a space; otherwise break at the
            // last space inside the first maxChars; otherwise hard-break mid-word. "Cafe con leche
            // grande" at 10 prints "  Cafe con", "  leche", "  grande".
            val breakAt = if (remaining[maxChars] == ' ') maxChars
                          else remaining.substring(0, maxChars).lastIndexOf(' ').takeIf { it > 0 } ?: maxChars
            // These lines bypass textLine, so nothing truncates them. With the indent, each
            // printed line is up to maxChars + 2 characters.
            buf.write("  ${remaining.substring(0, breakAt)}".toByteArray(WINDOWS_1252))
            buf.write(LF)
            // trimStart drops the space at the break so the next line starts on a word. After a
            // hard break the rest of the split word carries over.
            remaining = remaining.substring(breakAt).trimStart()
        }
        if (remaining.isNotEmpty()) {
            buf.write("  $remaining".toByteArray(WINDOWS_1252))
            buf.write(LF)
        }
        return buf.toByteArray()
    }

    // ─── Padding helpers ────────────────────────────────────────────────────────

    private fun padRight(text: String, length: Int): String {
        // Both pad helpers cut text at or over length to its first length characters. padLeft
        // therefore keeps the left end, not the right.
        return if (text.length >= length) text.substring(0, length)
        else text + " ".repeat(length - text.length)
    }

    private fun padLeft(text: String, length: Int): String {
        return if (text.length >= length) text.substring(0, length)
        else " ".repeat(length - text.length) + text
    }

    // ─── Width mapping ──────────────────────────────────────────────────────────

    /** Characters per line for a paper width in mm. */
    private fun getMaxChars(paperWidthMm: Int): Int = when (paperWidthMm) {
        // Any width other than 58 or 76, including 80 and unknown values, maps to 48 characters.
        58   -> WIDTH_58MM
        76   -> WIDTH_76MM
        else -> WIDTH_80MM
    }

    // ─── Timezone conversion ──────────────────────────────────────────────────

    /**
     * Convert ISO 8601 UTC timestamp to Honduras time (fixed UTC-6).
     * Returns "dd/MM/yyyy HH:mm" format, or the input unchanged if parsing fails.
     */
    private fun convertUtcToHonduras(utcTimestamp: String): String {
        return try {
            // Text with an offset or Z is shifted from its own offset. Text without one is read as
            // UTC. The offset is a fixed -6 with no daylight rule: 18:30Z prints 12:30, and 03:00Z
            // prints 21:00 of the previous day.
            val instant = try {
                // Try parsing as OffsetDateTime
                OffsetDateTime.parse(utcTimestamp)
            } catch (e: Exception) {
                // If OffsetDateTime fails, try parsing as LocalDateTime and assume UTC
                LocalDateTime.parse(utcTimestamp).atOffset(ZoneOffset.UTC)
            }
            val hondurasTime = instant.withOffsetSameInstant(ZoneOffset.ofHours(-6))
            val localDateTime = hondurasTime.toLocalDateTime()

            val formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
            // Any parse failure returns the input as given. The proforma and fiscal layouts pass
            // "" for a missing datetime, so "Fecha: " then prints with nothing after it.
            localDateTime.format(formatter)
        } catch (_: Exception) {
            // If parsing fails for any reason, return input unchanged
            utcTimestamp
        }
    }
}
