/*
 * Feeds a list of Contact records to a spinner. The closed view and the drop-down rows are both
 * built by getCustomView. It inflates the layout given to the constructor, keeps the name text and
 * the icon image in a holder, and fills them from the contact at that position. The icon is picked
 * from the contact's type.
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

import com.quabevel.lib.Contact;
import com.quabevel.lib.R;

import java.util.ArrayList;

public class ContactsComboBoxAdapter extends ArrayAdapter<Contact>{
	 
    private Context context;
    private ArrayList<Contact> listValues;
    /**
     * The layout that getCustomView inflates for each new row, taken from the constructor's second
     * argument. It must contain the language and icon views.
     */
    int layoutResourceId;
 
    public ContactsComboBoxAdapter(Context context, int textViewResourceId, ArrayList<Contact> enumList) {
        super(context, textViewResourceId, enumList);
        this.context = context;
        this.layoutResourceId = textViewResourceId;
        this.listValues = enumList;
    }
 
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
        return getCustomView(position, cnvtView, prnt);
    }
 
    public View getView(int pos, View cnvtView, ViewGroup prnt) {
        return getCustomView(pos, cnvtView, prnt);
    }
 
    /**
     * A null convertView leads to inflating and tagging a new row. Otherwise the row's tagged
     * holder is reused, and in both cases the text and image are filled for this position.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {
    	View row = convertView;
        ImagesSpinnerHolder holder = null;
 
        if(row == null) {            
            // The context is cast to Activity, so passing any other kind of Context throws
            // ClassCastException here.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            // Passing the parent with false gives the row the parent's layout params without
            // attaching it, because the spinner attaches the returned row itself.
            row = inflater.inflate(layoutResourceId, parent, false);
 
            holder = new ImagesSpinnerHolder();
            holder.textSpinner = (TextView) row.findViewById(R.id.language);
            holder.imgSpinner = (ImageView) row.findViewById(R.id.icon);
 
            row.setTag(holder);
        } else {
            holder = (ImagesSpinnerHolder) row.getTag();
        }
 
        holder.textSpinner.setText(getTextFromArrayList(position));
        holder.imgSpinner.setImageResource(getImageFromArrayList(position));
 
        return row;
    }
 
    private class ImagesSpinnerHolder {
        ImageView imgSpinner;
        TextView textSpinner;
    }
 
    private String getTextFromArrayList(int position)
    {
        return listValues.get(position).name;
    }
 
    /**
     * Maps contactType to a small icon, for example type 4 gives the dial icon. Any value not
     * listed falls to the blue private icon.
     */
    private int getImageFromArrayList(int position)
    {
        int type = listValues.get(position).contactType;      
        switch(type) {
        	case Contact.PRIVATE:
        		return com.quabevel.lib.R.drawable.call_private_green_small;	        		
        	case Contact.GROUP:
        		return com.quabevel.lib.R.drawable.call_group_green_small;
        	case Contact.ALL:
        		return com.quabevel.lib.R.drawable.call_all_green_small;
        	case 4:
        		return com.quabevel.lib.R.drawable.dial;
        	default:
        		return com.quabevel.lib.R.drawable.call_private_blue_small;
        }
    }
}
