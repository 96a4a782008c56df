package com.belsatec.agent.printer

/**
 * Resultado de una operación de impresión.
 */
sealed class PrintResult {
    data class Success(val pagesPrinted: Int) : PrintResult()
    /**
     * UsbPrinter marks every error it returns as retryable.
     */
    data class Error(
        val code: String,
        val message: String,
        val retryable: Boolean
    ) : PrintResult()
}
