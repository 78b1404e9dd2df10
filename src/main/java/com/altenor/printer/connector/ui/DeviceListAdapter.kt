/*
 * Shows printer access points in a RecyclerView, with each row displaying the SSID and a formatted
 * level string. Each submit replaces the whole list and redraws every row. Tapping a row passes
 * that PrinterAp to the onClick callback given at construction.
 */
package com.altenor.printer.connector.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.altenor.printer.connector.R
import com.altenor.printer.connector.databinding.ItemDeviceBinding
import com.altenor.printer.connector.wifi.PrinterAp

class DeviceListAdapter(private val onClick: (PrinterAp) -> Unit) :
    RecyclerView.Adapter<DeviceListAdapter.Holder>() {

    private val items = mutableListOf<PrinterAp>()

    /**
     * The entries are copied into the adapter's own list, so later changes to the caller's list do
     * not reach the rows until submit is called again.
     */
    fun submit(list: List<PrinterAp>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val binding = ItemDeviceBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return Holder(binding)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class Holder(private val binding: ItemDeviceBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: PrinterAp) {
            binding.ssidText.text = item.ssid
            binding.levelText.text = binding.root.context
                .getString(R.string.device_level, item.level)
            // The listener is reset on every bind because holders are recycled, so a reused row
            // reports its current item and not an earlier one.
            binding.root.setOnClickListener { onClick(item) }
        }
    }
}
