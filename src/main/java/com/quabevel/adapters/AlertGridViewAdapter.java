/*
 * Binds a list of Alarm records to inflated row views, one row per alarm. Each row shows the unit
 * name, the type text, a time and an alert icon. The icon comes from a Boolean list whose indexes
 * match the alarm list. Both lists are the caller's own objects, held by reference. changeACK sets
 * one flag to true, and the icon a row shows is chosen from that flag each time getView binds the
 * row.
 */
package com.quabevel.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quabevel.lib.Alarm;
import com.quabevel.lib.R;
import com.quabevel.lib.SM;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat") 
public class AlertGridViewAdapter extends BaseAdapter {
    
    private Activity activity;
    private ArrayList<Alarm> listAlarms;
    /**
     * One flag per alarm, at the same index as listAlarms: false shows the alert icon and true
     * shows alert_off. The constructor replaces this empty list with the caller's list.
     */
    private ArrayList<Boolean> acknowledged = new ArrayList<Boolean>();  
    
    public AlertGridViewAdapter(Activity activity, final ArrayList<Alarm> _listAlarms, Context containerUnit, ArrayList<Boolean> received) {
    	this.activity = activity;
        this.listAlarms = _listAlarms;
        this.acknowledged = received;      
    }
    
    /**
     * Holds a row's child views in the row's tag, so findViewById runs only when a row is first
     * inflated, not every time a recycled row is bound.
     */
    public static class ViewHolder {
    	public TextView textViewUnitName;
        public TextView textViewType;
        public TextView textViewDate;
        public ImageView imageViewRecycle;
        public ImageView imageViewAlert;
        public LinearLayout layoutAlert;
    }
 
    public int getCount() {
        return listAlarms.size();
    }
 
    public Alarm getItem(int position) {
        return listAlarms.get(position);
    }
 
    public long getItemId(int position) {
        return 0;
    }
       
    
	@SuppressLint("SimpleDateFormat") public View getView(final int position, View convertView, ViewGroup parent) {
		
	    ViewHolder view;
	    LayoutInflater inflator = activity.getLayoutInflater();
	    // A null convertView means there is no recycled row, so one is inflated and its holder is
	    // stored as its tag. Otherwise the holder is read back from the tag.
	    if (convertView==null) {
	    	view = new ViewHolder();
	        convertView = inflator.inflate(R.layout.row_alert, null);
            view.textViewUnitName = (TextView) convertView.findViewById(R.id.textViewUnitName);
            view.textViewType = (TextView) convertView.findViewById(R.id.textViewType);
            view.textViewDate = (TextView) convertView.findViewById(R.id.textViewDate);
            view.imageViewRecycle = (ImageView) convertView.findViewById(R.id.imageViewRecycle);
            view.imageViewAlert = (ImageView) convertView.findViewById(R.id.imageViewAlert);
            view.layoutAlert = (LinearLayout) convertView.findViewById(R.id.layoutAlert);
            convertView.setTag(view);	            
	    } else {
	        view=(ViewHolder) convertView.getTag();
	    }
        view.textViewUnitName.setText(listAlarms.get(position).unitName);
        view.textViewType.setText(listAlarms.get(position).typestr);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        // timeGMT is read as seconds since the epoch. Multiplying by the long literal 1000L makes
        // the product long, so an int count of seconds cannot overflow when turned into
        // milliseconds.
        final Date resultdate = new Date(listAlarms.get(position).timeGMT*1000L);
        // Clearing the hour, minute, second and millisecond fields gives midnight at the start of
        // today in the default time zone, which is the cut-off used below.
        Calendar dateNow = Calendar.getInstance();
        dateNow.set(Calendar.HOUR_OF_DAY, 0);
        dateNow.set(Calendar.MINUTE, 0);
        dateNow.set(Calendar.SECOND, 0);
        dateNow.set(Calendar.MILLISECOND, 0);
        // An alarm after today's midnight shows "HH:mm:ss", an older one shows "MMM-dd HH:mm".
        if (resultdate.after(dateNow.getTime())){
            sdf = new SimpleDateFormat("HH:mm:ss");
        }
        else
            sdf = new SimpleDateFormat("MMM-dd HH:mm");        	
        view.textViewDate.setText(sdf.format(resultdate)+"");
        
        //lo inicializo bajo el acknowledged
        switch(acknowledged.get(position)?1:0){
        	case(0):
                        view.imageViewAlert.setImageResource(R.drawable.alert);
        		break;
        	case(1):
                        view.imageViewAlert.setImageResource(R.drawable.alert_off);
        		break;
        }
        return convertView;
    }
	
	/**
	 * position must be a valid index into acknowledged, or the debug line's get throws before
	 * anything changes.
	 */
	public void changeACK(int position){
		SM.Debug("ACK ON START: "+position+"  | "+(acknowledged.get(position)?"true":"false"));
		// Removing the flag and adding true at the same index keeps the list's size and order, so
		// the other flags stay lined up with their alarms.
		acknowledged.remove(position);
		acknowledged.add(position, true);
		
	    ViewHolder view = new ViewHolder();
	    LayoutInflater inflator = activity.getLayoutInflater();
	    View convertView = null;
	    if (convertView == null) {
	        	convertView = inflator.inflate(R.layout.row_alert, null);
	        	try {
		            view.imageViewAlert = (ImageView) convertView.findViewById(R.id.imageViewAlert);
		    		view.imageViewAlert.setImageResource(R.drawable.alert_off);
		            convertView.setTag(view);	        		
	    		} catch (Exception e) {
		 		}
	    }
		view = (ViewHolder) convertView.getTag();
	}
}
