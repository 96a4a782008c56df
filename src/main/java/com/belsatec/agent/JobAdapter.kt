/*
 * Shows print job history entries as RecyclerView rows, inflating one ItemJobBinding row per
 * holder and filling it from the job at each position. The list is replaced as a whole through
 * updateJobs, which triggers a full rebind, and getItemCount and onBindViewHolder both read that
 * same list.
 */
package com.belsatec.agent

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.belsatec.agent.databinding.ItemJobBinding

/**
 * RecyclerView adapter para el historial de impresiones
 */
class JobAdapter(
    private var jobs: List<PrintJobHistory> = emptyList()
) : RecyclerView.Adapter<JobAdapter.ViewHolder>() {

    class ViewHolder(private val binding: ItemJobBinding) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Known ticket types and statuses get Spanish labels; other ticket types are uppercased
         * (e.g. "refund" becomes "REFUND") and other statuses are shown raw.
         */
        fun bind(job: PrintJobHistory) {
            // Tipo de trabajo
            binding.jobTypeText.text = when (job.ticketType) {
                "pos_sale" -> "FACTURA"
                "test" -> "PRUEBA"
                else -> job.ticketType.uppercase()
            }

            // Número de factura
            binding.jobInvoiceText.text = job.invoiceNumber

            // Monto total
            binding.jobAmountText.text = job.totalAmount

            // Timestamp
            binding.jobTimestampText.text = job.formattedTimestamp

            // Estado con color
            binding.jobStatusText.text = when (job.status) {
                "printed" -> "Impreso"
                "pending" -> "Pendiente"
                "failed" -> "Error"
                else -> job.status
            }

            // Color del estado
            val statusColor = when (job.status) {
                "printed" -> 0xFF4CAF50.toInt() // Verde
                "pending" -> 0xFFFFC107.toInt() // Amarillo
                "failed" -> 0xFFF44336.toInt()  // Rojo
                else -> 0xFFB0B0B0.toInt()      // Gris
            }
            // The color is set on each bind because holders are recycled, so skipping it would
            // leave a previous row's color.
            binding.jobStatusText.setTextColor(statusColor)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing false for attachToRoot leaves attaching the row to the RecyclerView itself.
        val binding = ItemJobBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(jobs[position])
    }

    override fun getItemCount(): Int = jobs.size

    fun updateJobs(newJobs: List<PrintJobHistory>) {
        jobs = newJobs
        // Redraws every row, since no difference between the old and new lists is computed.
        notifyDataSetChanged()
    }
}
