/*
 * Shows each bonded Bluetooth device entry as a list row with its name and address, inflating a
 * row layout only when the list has no recycled row to reuse.
 */
package com.renvoro.carrom3dfree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

class BTNetworkAdapter extends ArrayAdapter<BTNetworkEntry> {

    private List<BTNetworkEntry> items;
    Context context;

    public BTNetworkAdapter(Context context, int textViewResourceId,
                            List<BTNetworkEntry> items) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // A new row is inflated only when the list hands back no recycled view; a recycled row
        // keeps its old text until the setText calls below overwrite it.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.row_bt_network, null);
        }

        BTNetworkEntry ent = items.get(position);

        // A null entry skips the text updates, so a recycled row would keep showing the previous
        // device.
        if (ent != null) {
            TextView device = (TextView) v.findViewById(R.id.row_player_device);
            TextView ip = (TextView) v.findViewById(R.id.row_player_ip);
            ip.setText(ent.ip);
            device.setText(ent.device);
        }
        return v;
    }
}
