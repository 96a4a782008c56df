/*
 * Defines the connection and printing contract that EscPosPrinter drives for both USB and
 * Bluetooth printers.
 */
package com.belsatec.agent.printer

interface IPrinter {
    fun getDisplayName(): String
    fun isConnected(): Boolean
    fun connect(): Boolean
    fun disconnect()
    fun print(job: TicketJob): PrintResult
    fun getStatus(): PrinterStatus
}
