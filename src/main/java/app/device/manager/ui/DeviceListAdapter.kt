/*
 * RecyclerView adapter that shows each DeviceInfo's name and system in a row and reports taps to
 * an optional listener. A device is marked removable when its id differs from the running app's
 * gid. The list is stored as passed, so the adapter shows that same list object.
 */
package app.device.manager.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.device.DeviceInfo
import world.letsgo.booster.android.application.LetsApplication
import world.prima.vpn.android.pro.R

/**
 * Grid of the account's devices. A tap hands the device to the listener; only devices other than
 * this one are removable.
 */
class DeviceListAdapter(private val context: Context, private val devices: MutableList<DeviceInfo>) :
    RecyclerView.Adapter<DeviceListAdapter.DeviceHolder>() {

    /**
     * This may stay null, and taps are then ignored.
     */
    var listener: DeviceActionListener? = null

    interface DeviceActionListener {
        fun showDeviceInfoDialog(removable: Boolean, deviceName: String?, deviceId: String?, system: String?)
    }

    class DeviceHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_device_item_name)
        val system: TextView = view.findViewById(R.id.tv_device_item_system)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceHolder =
        DeviceHolder(LayoutInflater.from(context).inflate(R.layout.device_list_item, parent, false))

    override fun getItemCount(): Int = devices.size

    override fun onBindViewHolder(holder: DeviceHolder, position: Int) {
        val device = devices[position]
        // The comparison ignores case. A null device id counts as current only when the gid is
        // null too.
        val current = device.deviceId.equals(LetsApplication.apiAgent?.gid, true)
        holder.name.text = device.name
        holder.system.text = device.system
        // The click handler captures this position's device and current flag, so it is replaced on
        // every bind as holders are reused.
        holder.itemView.setOnClickListener {
            listener?.showDeviceInfoDialog(!current, device.name, device.deviceId, device.system)
        }
    }
}
