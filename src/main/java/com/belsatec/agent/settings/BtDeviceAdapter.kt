/*
 * Shows a fixed list of Bluetooth devices as two-line rows and reports the tapped device through
 * onItemClick.
 */
package com.belsatec.agent.settings

import android.bluetooth.BluetoothDevice
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class BtDeviceAdapter(
    private val devices: List<BluetoothDevice>,
    private val onItemClick: (BluetoothDevice) -> Unit
) : RecyclerView.Adapter<BtDeviceAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val text1: TextView = itemView.findViewById(android.R.id.text1)
        private val text2: TextView = itemView.findViewById(android.R.id.text2)

        /**
         * Colors are set on every bind because holders are reused; otherwise a row highlighted by
         * an earlier tap would keep that color while showing another device.
         */
        fun bind(device: BluetoothDevice, click: (BluetoothDevice) -> Unit) {
            // A device without a name shows its address in both lines.
            text1.text = device.name ?: device.address
            text2.text = device.address
            text1.setTextColor(0xFFE0E0E0.toInt())
            text2.setTextColor(0xFF909090.toInt())

            itemView.setBackgroundColor(0x1A55ACEE.toInt())
            itemView.setOnClickListener {
                // Highlights the tapped row before the callback runs; other rows keep their
                // colors.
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

    /**
     * The list is fixed when the adapter is built, so the count changes only with a new adapter.
     */
    override fun getItemCount() = devices.size
}
