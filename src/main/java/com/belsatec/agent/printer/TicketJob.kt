/*
 * Bundles a job id, priority, ticket payload and print options, and resolves the option defaults:
 * 80 mm paper, auto-cut on and one copy.
 */
package com.belsatec.agent.printer

import com.belsatec.agent.websocket.Protocol

/**
 * Trabajo de impresión.
 */
data class TicketJob(
    val jobId: String,
    val priority: Int,
    val payload: Protocol.PrintTicketPayload,
    val printOptions: Protocol.PrintOptionsData
) {
    val isSale: Boolean get() = payload.ticket_type == "pos_sale"
    val isTest: Boolean get() = payload.ticket_type == "test"

    val paperWidth: Int get() = printOptions.paper_width_mm ?: 80
    /**
     * A missing, zero or negative copy count becomes 1.
     */
    val copies: Int get() = (printOptions.copies ?: 1).coerceAtLeast(1)
    val autoCut: Boolean get() = printOptions.auto_cut ?: true
}
