package com.velbelix.vbanreceptor.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velbelix.vbanreceptor.classes.VBANStream;

/**
 * Spinner adapter of the VBAN streams heard: each row, and the closed spinner, shows the entry's
 * stream name and IP.
 */
public class StreamListAdapter extends ArrayAdapter<VBANStream> {

    /**
     * spinnerId is the id of the spinner that shows the list, not a row layout: the rows are built
     * here.
     */
    public StreamListAdapter(Context context, int spinnerId, VBANStream[] streams) {
        super(context, 0, streams);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getDropDownView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
        VBANStream stream = getItem(position);
        row.setPadding(16, 16, 16, 16);
        row.setText(stream.getStreamName() + "\n" + stream.getStreamIp());
        return row;
    }
}
