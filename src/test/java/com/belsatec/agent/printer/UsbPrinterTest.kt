/*
 * Checks that UsbPrinter delivers a whole rendered ticket when the connection accepts only part of
 * each bulk transfer.
 */
package com.belsatec.agent.printer

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import com.belsatec.agent.stubs.UsbPrinterStub
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbPrinterTest.ShortTransfers::class])
class UsbPrinterTest {

    /** A printer that takes at most one 64-byte packet per bulk transfer. */
    @Implements(UsbDeviceConnection::class)
    class ShortTransfers : ShadowUsbDeviceConnection() {
        @Implementation
        override fun bulkTransfer(endpoint: UsbEndpoint?, buffer: ByteArray?, length: Int, timeout: Int): Int {
            // A 300-byte ticket, for instance, would be taken as 64, 64, 64, 64 and 44 bytes.
            val taken = minOf(length, 64)
            // Records what was taken; the return value tells the caller how much of length got
            // through.
            received.write(buffer!!, 0, taken)
            return taken
        }
    }

    @Test
    fun ticketLargerThanOneTransferIsSentWhole() {
        val app = RuntimeEnvironment.getApplication()
        val printer = UsbPrinter(app, UsbPrinterStub.attach(app))
        assertTrue(printer.connect())
        val job = job(File("stubs/sample_ticket.json").readText())

        // Passes only if print keeps sending after short transfers until every rendered byte has
        // arrived, in order.
        assertEquals(PrintResult.Success(1), printer.print(job))
        assertArrayEquals(ThermalReceiptRenderer().render(job), received.toByteArray())
    }

    companion object {
        /**
         * Held in the companion so the shadow, which Robolectric creates itself, can write to it.
         */
        val received = ByteArrayOutputStream()
    }
}
