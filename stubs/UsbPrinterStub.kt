// Stand-in for a USB thermal printer, on Robolectric's USB shadows: a UsbDevice with a bulk OUT
// endpoint on interface 0, attached with permission, and a shadow of UsbDeviceConnection whose
// bulkTransfer keeps the bytes. Test classes that print on it name Connection in @Config(shadows).
package com.belsatec.agent.stubs

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Parcelable
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

object UsbPrinterStub {
    const val PRODUCT_NAME = "USB Thermal Printer"
    private val sent = ByteArrayOutputStream()

    /** Attaches the printer, with permission granted, and forgets what it was sent before. */
    fun attach(context: Context): UsbDevice {
        synchronized(sent) { sent.reset() }
        val endpoint = UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
        val usbInterface = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2)
        usbInterface.setEndpoints(arrayOf<Parcelable>(endpoint))
        val configuration = UsbConfiguration(1, "printer", 0, 50)
        configuration.setInterfaces(arrayOf<Parcelable>(usbInterface))
        val noSerial = Proxy.newProxyInstance(
            IUsbSerialReader::class.java.classLoader, arrayOf(IUsbSerialReader::class.java)
        ) { _, _, _ -> null } as IUsbSerialReader
        val device = UsbDevice.Builder(
            "/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "Belsatec", PRODUCT_NAME, "1.0",
            arrayOf(configuration), "0001", false, false, false, false, false
        ).build(noSerial)
        shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, true)
        return device
    }

    /** The bytes that the printer was sent. */
    fun bytes(): ByteArray = synchronized(sent) { sent.toByteArray() }

    @Implements(UsbDeviceConnection::class)
    class Connection : ShadowUsbDeviceConnection() {
        @Implementation
        override fun bulkTransfer(endpoint: UsbEndpoint?, buffer: ByteArray?, length: Int, timeout: Int): Int {
            synchronized(sent) { sent.write(buffer!!, 0, length) }
            return length
        }
    }
}
