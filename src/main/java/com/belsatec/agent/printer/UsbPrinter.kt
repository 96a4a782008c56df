/*
 * Sends tickets to a USB thermal printer through Android's USB host API. connect() checks
 * permission, opens the device, picks the bulk endpoints on interface 0 and claims that interface.
 * print() then renders a TicketJob to ESC/POS bytes with ThermalReceiptRenderer and pushes them
 * out through writeWithRetry. The connection, the endpoints and the isPrinting flag are shared by
 * these methods, so connect must succeed before print or printRaw, and disconnect resets all of
 * them. print and printRaw report each failure as a retryable PrintResult.Error instead of
 * throwing.
 */
package com.belsatec.agent.printer

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import android.util.Log

class UsbPrinter(
    private val context: Context,
    private val usbDevice: UsbDevice
) : IPrinter {

    companion object {
        private const val TAG = "UsbPrinter"
        /**
         * Each bulk transfer waits up to 5 s, and writeWithRetry makes up to 3 attempts with a 200
         * ms pause between them.
         */
        private const val USB_TIMEOUT_MS = 5000
        private const val USB_WRITE_RETRIES = 3

        /**
         * Encuentra todas las impresoras USB conectadas.
         * Busca en todos los dispositivos USB un endpoint bulk OUT
         * en la primera interfaz.
         */
        fun findUsbPrinters(context: Context): List<UsbDevice> {
            val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            val printers = mutableListOf<UsbDevice>()

            for (device in usbManager.deviceList.values) {
                // Buscar en la primera interfaz
                val usbInterface = device.getInterface(0)
                for (i in 0 until usbInterface.endpointCount) {
                    val endpoint = usbInterface.getEndpoint(i)
                    // A device counts as a printer once any bulk OUT endpoint turns up on its
                    // first interface; the break keeps it from being added twice.
                    if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                        endpoint.direction == UsbConstants.USB_DIR_OUT
                    ) {
                        printers.add(device)
                        break
                    }
                }
            }
            return printers
        }
    }

    private var connection: UsbDeviceConnection? = null
    private var endpointOut: UsbEndpoint? = null
    private var endpointIn: UsbEndpoint? = null
    /**
     * Set for the duration of print() so that an overlapping print call returns "busy"; printRaw
     * neither checks nor sets it.
     */
    private var isPrinting = false

    override fun getDisplayName(): String {
        // Falls back to the system device path when the device reports no product name.
        return usbDevice.productName ?: usbDevice.deviceName
    }

    override fun connect(): Boolean {
        Log.d(TAG, "Connecting to USB device: ${getDisplayName()}")

        try {
            val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

            // Verificar permiso
            if (!usbManager.hasPermission(usbDevice)) {
                Log.e(TAG, "No USB permission for device: ${getDisplayName()}")
                return false
            }

            connection = usbManager.openDevice(usbDevice)
            if (connection == null) {
                Log.e(TAG, "Failed to open USB device: ${getDisplayName()}")
                return false
            }

            // Encontrar endpoints
            if (!findEndpoints()) {
                Log.e(TAG, "No suitable endpoints found on device")
                connection?.close()
                connection = null
                return false
            }

            // Reclamar interfaz
            val claimResult = connection?.claimInterface(usbDevice.getInterface(0), true) ?: false
            if (!claimResult) {
                Log.e(TAG, "Failed to claim interface")
                connection?.close()
                connection = null
                return false
            }

            Log.i(TAG, "USB printer connected: ${getDisplayName()}")
            return true
        } catch (e: SecurityException) {
            Log.e(TAG, "Security exception: ${e.message}")
            return false
        } catch (e: Exception) {
            Log.e(TAG, "Error connecting USB printer: ${e.message}", e)
            return false
        }
    }

    override fun isConnected(): Boolean {
        // Both are required: an open device without a bulk OUT endpoint cannot receive data.
        return connection != null && endpointOut != null
    }

    /**
     * The device is never queried, so a connected printer always reports paper "ok" at 100%, and a
     * disconnected one reports "unknown" at 0%.
     */
    override fun getStatus(): PrinterStatus {
        if (!isConnected()) {
            return PrinterStatus(
                connected = false,
                paperStatus = "unknown",
                paperLevelPercent = 0,
                lastError = "USB not connected",
                printerName = getDisplayName()
            )
        }

        // No se consulta el estado real: se informa papel ok
        return PrinterStatus(
            connected = true,
            paperStatus = "ok",
            paperLevelPercent = 100,
            printerName = getDisplayName()
        )
    }

    override fun print(job: TicketJob): PrintResult {
        if (!isConnected()) {
            return PrintResult.Error(
                code = "not_connected",
                message = "USB printer not connected",
                retryable = true
            )
        }

        if (isPrinting) {
            return PrintResult.Error(
                code = "busy",
                message = "Printer is busy",
                retryable = true
            )
        }

        isPrinting = true

        try {
            val renderer = ThermalReceiptRenderer()
            // render already repeats the ticket for every copy, so one buffer and one write cover
            // all copies.
            val data = renderer.render(job)

            Log.i(TAG, "Printing job ${job.jobId}: ${data.size} bytes, ${job.copies} copia(s)")

            // Enviar datos con retry
            val written = writeWithRetry(data)

            // A negative count means every retry failed or stopped short of the full buffer.
            if (written < 0) {
                isPrinting = false
                return PrintResult.Error(
                    code = "write_error",
                    message = "USB write failed",
                    retryable = true
                )
            }

            Log.i(TAG, "Successfully wrote $written bytes for job ${job.jobId}")
            isPrinting = false
            // pagesPrinted is the copy count, not a count of printed pages; two copies report 2.
            return PrintResult.Success(pagesPrinted = job.copies)
        } catch (e: Exception) {
            Log.e(TAG, "Print error: ${e.message}", e)
            isPrinting = false
            return PrintResult.Error(
                code = "print_error",
                message = e.message ?: "Unknown error",
                retryable = true
            )
        }
    }

    override fun disconnect() {
        Log.d(TAG, "Disconnecting USB printer")
        try {
            if (connection != null) {
                // The interface is released before close, mirroring the claim in connect.
                connection?.releaseInterface(usbDevice.getInterface(0))
                connection?.close()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error disconnecting: ${e.message}")
        }
        // Fields are cleared even if release or close threw, so isConnected is false afterwards
        // and a new connect starts clean.
        connection = null
        endpointOut = null
        endpointIn = null
        isPrinting = false
    }

    /**
     * Envía datos raw directamente a la USB (para ESC/POS crudo).
     */
    fun printRaw(data: ByteArray): PrintResult {
        if (!isConnected()) {
            return PrintResult.Error("not_connected", "USB printer not connected", true)
        }

        // Sends the bytes unchanged, skips the isPrinting guard and always reports a single page
        // on success.
        return try {
            val written = writeWithRetry(data)
            if (written < 0) {
                PrintResult.Error("write_error", "USB write failed", true)
            } else {
                PrintResult.Success(pagesPrinted = 1)
            }
        } catch (e: Exception) {
            PrintResult.Error("print_error", e.message ?: "Unknown", true)
        }
    }

    private fun findEndpoints(): Boolean {
        val usbInterface = usbDevice.getInterface(0)
        for (i in 0 until usbInterface.endpointCount) {
            val endpoint = usbInterface.getEndpoint(i)
            // Only bulk endpoints are used; if several share a direction, the last one found wins.
            if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
                    endpointOut = endpoint
                    Log.d(TAG, "Found OUT endpoint: ${endpoint.address}")
                } else if (endpoint.direction == UsbConstants.USB_DIR_IN) {
                    endpointIn = endpoint
                    Log.d(TAG, "Found IN endpoint: ${endpoint.address}")
                }
            }
        }
        return endpointOut != null
    }

    /**
     * Escribe los datos con reintentos; devuelve los bytes escritos o un valor negativo.
     */
    private fun writeWithRetry(data: ByteArray): Int {
        // Stays -1 when every attempt throws or stops short.
        var lastError = -1
        // Bytes already sent: a short transfer is followed by one for the rest of the buffer.
        var sent = 0
        // Attempts resume from sent rather than from the start. For a 1000-byte buffer where the
        // first transfer sends 600 and the next returns 0, the next attempt sends only the
        // remaining 400.
        for (attempt in 0 until USB_WRITE_RETRIES) {
            try {
                // bulkTransfer returns the bytes sent, or a negative value on failure or timeout.
                var result: Int? = 0
                while (sent < data.size) {
                    // Each pass copies the unsent tail, because this bulkTransfer overload always
                    // starts at index 0 of the array it is given.
                    val rest = data.copyOfRange(sent, data.size)
                    result = connection?.bulkTransfer(endpointOut, rest, rest.size, USB_TIMEOUT_MS)
                    // null means there is no connection; 0 or a negative result ends this attempt
                    // and leaves sent where it was.
                    if (result == null || result <= 0) break
                    sent += result
                }
                // Only the whole buffer counts as success.
                if (sent == data.size) {
                    return sent
                }
                // A negative result from the device is kept as the error value; a zero-byte
                // transfer is reported as -1.
                lastError = if (result != null && result < 0) result else -1
            } catch (e: Exception) {
                Log.w(TAG, "Write attempt $attempt failed: ${e.message}")
                // An exception ends the attempt with -1, but sent keeps the bytes that got through
                // before it.
                lastError = -1
            }
            if (attempt < USB_WRITE_RETRIES - 1) {
                // Blocks the calling thread; no pause follows the final attempt.
                Thread.sleep(200) // Esperar antes de reintentar
            }
        }
        // Reaching this point means the full buffer never went out, so the value is always
        // negative.
        return lastError
    }
}
