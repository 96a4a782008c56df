package com.belsatec.agent.printer

/**
 * Convierte un Int a Byte (0-255) correctamente.
 */
private fun Int.toByte(): Byte = (this and 0xFF).toByte()
