/*
 * Binds a replaceable list of CastDevice rows, marks the one whose id equals the active id as
 * selected, disables unavailable ones and passes the tapped device to the select listener. Both
 * setters redraw every row.
 */
package app.dratelor;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The renderers found by discovery, one row each; the connected one is shown selected. */
public class CastDeviceAdapter extends RecyclerView.Adapter<CastDeviceAdapter.DeviceHolder> {

    public interface DeviceSelectListener {
        void onSelect(CastDevice device);
    }

    /**
     * The fields are public and mutable; a change shows only after one of the setters redraws the
     * list.
     */
    public static class CastDevice {
        public String id;
        public String name;
        public String status;
        public boolean available;

        public CastDevice(String id, String name, String status, boolean available) {
            this.id = id;
            this.name = name;
            this.status = status;
            this.available = available;
        }
    }

    static class DeviceHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView status;

        DeviceHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_cast_device_name);
            status = itemView.findViewById(R.id.tv_cast_device_status);
        }
    }

    private final Context context;
    private DeviceSelectListener selectListener;
    /**
     * The list starts empty, so no rows show until setDevices is called. setDevices keeps the
     * given list itself, and that list must not be null, because getItemCount reads its size.
     */
    private List<CastDevice> devices = new ArrayList<>();
    private String activeId;

    public CastDeviceAdapter(Context context) {
        this.context = context;
    }

    public void setSelectListener(DeviceSelectListener listener) {
        this.selectListener = listener;
    }

    public void setDevices(List<CastDevice> devices) {
        this.devices = devices;
        notifyDataSetChanged();
    }

    /**
     * A null id, or an id that no row has, leaves no row selected.
     */
    public void setActiveDevice(String id) {
        this.activeId = id;
        notifyDataSetChanged();
    }

    @Override
    public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DeviceHolder(LayoutInflater.from(context).inflate(R.layout.item_cast_device, parent, false));
    }

    @Override
    public void onBindViewHolder(DeviceHolder holder, int position) {
        CastDevice device = devices.get(position);
        holder.name.setText(device.name);
        holder.status.setText(device.status);
        // A device with a null id is never selected, even when the active id is also null.
        holder.itemView.setSelected(device.id != null && device.id.equals(activeId));
        holder.itemView.setEnabled(device.available);
        // The listener is read when the tap happens, so one set after binding still applies;
        // without a listener, a tap does nothing.
        holder.itemView.setOnClickListener(v -> {
            if (selectListener != null) selectListener.onSelect(device);
        });
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }
}
