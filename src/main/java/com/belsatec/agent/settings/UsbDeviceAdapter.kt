/*
 * Shows a fixed list of USB devices as two-line rows and passes the tapped device to the callback
 * given to the constructor.
 */
package com.belsatec.agent.settings

import android.hardware.usb.UsbDevice
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class UsbDeviceAdapter(
    private val devices: List<UsbDevice>,
    private val onItemClick: (UsbDevice) -> Unit
) : RecyclerView.Adapter<UsbDeviceAdapter.ViewHolder>() {

    /**
     * Looks up the two text views of the platform two-line list layout once per row, so bind only
     * sets text, colors and the click listener.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val text1: TextView = itemView.findViewById(android.R.id.text1)
        private val text2: TextView = itemView.findViewById(android.R.id.text2)

        fun bind(device: UsbDevice, click: (UsbDevice) -> Unit) {
            // productName may be null, in which case the system device name is shown instead.
            text1.text = device.productName ?: device.deviceName
            text2.text = "Vendor: ${device.vendorId} | Product: ${device.productId}"
            // These ARGB hex literals exceed the Int range, so they are Long values and need
            // toInt. Setting the colors on every bind clears a highlight left on a recycled row by
            // an earlier click.
            text1.setTextColor(0xFFE0E0E0.toInt())
            text2.setTextColor(0xFF909090.toInt())

            itemView.setBackgroundColor(0x1A55ACEE.toInt())
            itemView.setOnClickListener {
                text1.setTextColor(0xFF55ACEE.toInt())
                click(device)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_2, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(devices[position], onItemClick)
    }

    override fun getItemCount() = devices.size
}
