/*
 * Shows each discovered NetworkEntry as a row_network row with its player name, device model and
 * IP, reusing the recycled row view when the list supplies one.
 */
package com.renvoro.carrom3dfree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * NetworkAdapter
 * Adapter used to show the remote network list.
 */
class NetworkAdapter extends ArrayAdapter<NetworkEntry> {

    /**
     * Same list handed to the superclass, which is the dialog's networkLines, so entries added
     * there appear once notifyDataSetChanged is called.
     */
    private List<NetworkEntry> items;
    Context context;

    public NetworkAdapter(Context context, int textViewResourceId, List<NetworkEntry> items) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {

            LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.row_network, null);
        }

        NetworkEntry o = items.get(position);
        // A null entry leaves a recycled row showing its previous text.
        if (o != null) {
            TextView name = (TextView) v.findViewById(R.id.row_player_name);
            TextView model = (TextView) v.findViewById(R.id.row_player_device);
            TextView ip = (TextView) v.findViewById(R.id.row_player_ip);

            name.setText(o.name);
            ip.setText(o.ip);
            model.setText(o.device);
        }
        return v;
    }

}
