/*
 * Backs a spinner whose list mixes zone header rows and channel rows, and builds both kinds in
 * getCustomView, which getView and getDropDownView share. Each ZoneChannel's isSection decides its
 * kind. getItemViewType reports the same split, so the list recycles a view only into a row of its
 * own kind. getCustomView also checks the class of a view's tag before reusing it. isEnabled,
 * together with areAllItemsEnabled returning false, keeps the headers from being picked, and both
 * row kinds are inflated through the context cast to Activity.
 */
package com.quabevel.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabevel.lib.R;
import com.quabevel.lib.radio.ZoneChannel;

import java.util.ArrayList;

/**
 * The zone/channel pick list: each zone is a section header row, followed by one row per channel
 * of that zone. Only channel rows can be picked.
 */
public class ZoneChannelComboBoxAdapter extends ArrayAdapter<ZoneChannel>{

    /**
     * These are the values getItemViewType returns; each must stay below getViewTypeCount, which
     * is 2.
     */
    private static final int TYPE_SECTION = 0;
    private static final int TYPE_CHANNEL = 1;

    private Context context;
    private ArrayList<ZoneChannel> listValues;
    /**
     * This is the channel row layout, kept because the base ArrayAdapter's copy is not reachable
     * here.
     */
    int layoutResourceId;

    /**
     * textViewResourceId is the channel row layout, so it must contain R.id.language and
     * R.id.icon. Zone rows use R.layout.combobox_section_header with R.id.txtHeader.
     */
    public ZoneChannelComboBoxAdapter(Context context, int textViewResourceId, ArrayList<ZoneChannel> zoneChannels) {
        super(context, textViewResourceId, zoneChannels);
        this.context = context;
        this.layoutResourceId = textViewResourceId;
        this.listValues = zoneChannels;
    }

    /**
     * This must equal the number of distinct values getItemViewType returns, or the list could
     * hand a header's view to a channel row.
     */
    public int getViewTypeCount() {
        return 2;
    }

    public int getItemViewType(int position) {
        return listValues.get(position).isSection() ? TYPE_SECTION : TYPE_CHANNEL;
    }

    /**
     * Returning false makes the list ask isEnabled for each row instead of treating every row as
     * pickable.
     */
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Zone headers are not clickable.
     */
    public boolean isEnabled(int position) {
        return !listValues.get(position).isSection();
    }

    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
        return getCustomView(position, cnvtView, prnt);
    }

    public View getView(int pos, View cnvtView, ViewGroup prnt) {
        return getCustomView(pos, cnvtView, prnt);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // position must lie within listValues, because get throws otherwise.
        ZoneChannel zoneChannel = listValues.get(position);

        if (zoneChannel.isSection()) {
            SectionHolder holder = null;
            // A recycled view is reused only when its tag is a SectionHolder; a channel row's
            // view, or a view with a null tag, fails instanceof and a new header is inflated.
            if (row == null || !(row.getTag() instanceof SectionHolder)) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(R.layout.combobox_section_header, parent, false);

                holder = new SectionHolder();
                holder.textHeader = (TextView) row.findViewById(R.id.txtHeader);

                row.setTag(holder);
            } else {
                holder = (SectionHolder) row.getTag();
            }

            holder.textHeader.setText(zoneChannel.getZone().ZoneName);
        } else {
            ChannelHolder holder = null;
            if (row == null || !(row.getTag() instanceof ChannelHolder)) {
                // The context must be an Activity; any other Context fails this cast.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                // attachToRoot is false, so the parent's layout params apply but the list adds the
                // row itself.
                row = inflater.inflate(layoutResourceId, parent, false);

                holder = new ChannelHolder();
                holder.textSpinner = (TextView) row.findViewById(R.id.language);
                holder.imgSpinner = (ImageView) row.findViewById(R.id.icon);

                row.setTag(holder);
            } else {
                holder = (ChannelHolder) row.getTag();
            }

            holder.textSpinner.setText(zoneChannel.getChannel().chName);
            // The icon is set on every call because the recycled view may come from another
            // channel row.
            holder.imgSpinner.setImageResource(R.drawable.channel_small);
        }

        return row;
    }

    private class SectionHolder {
        TextView textHeader;
    }

    private class ChannelHolder {
        ImageView imgSpinner;
        TextView textSpinner;
    }
}
