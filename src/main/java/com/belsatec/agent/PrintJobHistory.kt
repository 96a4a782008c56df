package com.belsatec.agent

/**
 * Data class to track print job history
 */
data class PrintJobHistory(
    val jobId: String,
    val ticketType: String,
    val invoiceNumber: String,
    val totalAmount: String,
    val formattedTimestamp: String,
    val status: String,
    val timestamp: Long
)
