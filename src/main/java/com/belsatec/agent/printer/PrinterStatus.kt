package com.belsatec.agent.printer

/**
 * Estado de la impresora.
 */
data class PrinterStatus(
    val connected: Boolean,
    val paperStatus: String = "ok",
    val paperLevelPercent: Int = 100,     // 0-100
    val lastError: String? = null,
    val printerName: String = ""
)
