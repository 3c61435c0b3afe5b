/*
 * Binds chat messages to rows that each hold a sent layout and a received layout. A per-position
 * dispatcher flag decides which of the two is shown. A per-position ack flag shows or hides the
 * not-ACK text and icon. The adapter keeps a map from position to the row view bound there, so a
 * new ack can change a visible row without rebinding the list: setACK updates the flag, then
 * changeView applies it to the stored view. The flag lists belong to the caller and are held by
 * reference.
 */
package com.quabevel.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quabevel.lib.Msg;
import com.quabevel.lib.R;
import com.quabevel.lib.SM;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

public class ConversationGridViewAdapter extends BaseAdapter {
    
    private Activity activity;
    private ArrayList<Msg> listMessages;
    /**
     * True shows the send layout and false shows the received layout. There must be one entry per
     * message, or getView's lookup throws and the error is logged.
     */
    private ArrayList<Boolean> dispatcher_positions=new ArrayList<Boolean>();
    /**
     * True hides the not-ACK text and icon. An empty list leaves those views as they were.
     */
    private ArrayList<Boolean> ackPositions=new ArrayList<Boolean>();    
    /**
     * Maps a position to the view now showing it. A recycled view leaves its earlier position, so
     * a position that is not shown has no view.
     */
    private Hashtable<Integer, View> hash = new Hashtable<Integer, View>();
    
    public ConversationGridViewAdapter(Activity activity, final ArrayList<Msg> _listMessages, Context containerConversation, long mec_id, int unit_type, ArrayList<Boolean> _dispatcher_positions, ArrayList<Boolean> _ackPositions) {
    	this.activity = activity;
        this.listMessages = _listMessages;
        this.dispatcher_positions=_dispatcher_positions;
        this.ackPositions=_ackPositions;
    }
    
    public static class ViewHolder {
        public LinearLayout layoutSend;
        public LinearLayout layoutReceived;
        public ImageView imgViewContact;
        public ImageView imgViewReceivedContact;
        public ImageView imageAck;
        public TextView txtViewMsg;
        public TextView txtViewReceivedMsg;
        public TextView txtViewDateTime;
        public TextView txtViewReceivedDateTime;
        public TextView textViewNotACK;
    }
    
    public int getCount() {
        return listMessages.size();
    }
 
    public Msg getItem(int position) {
        return listMessages.get(position);
    }
 
    public long getItemId(int position) {
        return 0;
    }
       
	/**
	 * Reuses the holder tagged on a recycled row. It records which position the row now shows,
	 * then fills both layouts and shows one of them.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
	    ViewHolder view;
	    LayoutInflater inflator = activity.getLayoutInflater();		    
	    if (convertView==null) {
	    	view = new ViewHolder();
	        convertView = inflator.inflate(R.layout.row_conversation, null);
            view.imgViewContact = (ImageView) convertView.findViewById(R.id.imageViewSenderIco);
            view.txtViewMsg = (TextView) convertView.findViewById(R.id.textViewSendMsg);
            view.txtViewDateTime = (TextView) convertView.findViewById(R.id.textViewSendDate);
            view.imgViewReceivedContact = (ImageView) convertView.findViewById(R.id.imageViewReceivedIco);
            view.txtViewReceivedMsg = (TextView) convertView.findViewById(R.id.textViewReceivedMsg);
            view.txtViewReceivedDateTime = (TextView) convertView.findViewById(R.id.textViewReceivedDate);
            view.layoutSend = (LinearLayout) convertView.findViewById(R.id.layoutSend);
            view.layoutReceived = (LinearLayout) convertView.findViewById(R.id.layoutReceived);
            view.textViewNotACK=(TextView) convertView.findViewById(R.id.textViewNotACK);
            view.imageAck=(ImageView) convertView.findViewById(R.id.imageAck);
            convertView.setTag(view);	 
	    } else {
	        view=(ViewHolder) convertView.getTag();
	    }
        // Any exception during binding, such as a flag list shorter than the message list, is only
        // logged, and the row is returned partly bound.
        try {	
        	// Collection.remove on values() drops only one entry for this view. That is enough,
        	// because this step runs before every put, so no view is ever kept under two
        	// positions.
        	hash.values().remove(convertView);
        	hash.put(position,convertView);       
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm MMM-dd");
            // Midnight at the start of today. A message received today at 09:15:02 shows
            // "09:15:02", and an older one shows hour, minute, month and day.
            Calendar mycal = Calendar.getInstance();
            mycal.set(Calendar.HOUR_OF_DAY, 0);
            mycal.set(Calendar.MINUTE, 0);
            mycal.set(Calendar.SECOND, 0);
            mycal.set(Calendar.MILLISECOND, 0);
            //hoy
            if(listMessages.get(position).received.after(mycal.getTime()))
    			sdf = new SimpleDateFormat("HH:mm:ss");
    		else
    			sdf = new SimpleDateFormat("HH:mm MMM-dd");	
	        // Both halves get the same text and time, and only the dispatcher flag below decides
	        // which half the user sees.
	        view.imgViewContact.setImageResource(R.drawable.peoplegreen_large);
	        view.txtViewMsg.setText(listMessages.get(position).message);
	        view.txtViewDateTime.setText(sdf.format(listMessages.get(position).received));
	        view.imgViewReceivedContact.setImageResource(listMessages.get(position).from.getLargeIcon());
	        view.txtViewReceivedMsg.setText(listMessages.get(position).message);	        
	        view.txtViewReceivedDateTime.setText(sdf.format(listMessages.get(position).received));
	        // A non-empty list that is shorter than the message list throws on get, which the
	        // catch below logs.
	        if(ackPositions.size()>0)
	        {
		        switch(ackPositions.get(position)?1:0)
		        {
			        case(0):
			        	//muestro
			        	view.textViewNotACK.setVisibility(LinearLayout.VISIBLE);
			        	view.imageAck.setVisibility(LinearLayout.VISIBLE);
			        	break;
			        	
			       	case(1):
				       	//oculto
				       	view.textViewNotACK.setVisibility(LinearLayout.INVISIBLE);
				       	view.imageAck.setVisibility(LinearLayout.INVISIBLE);
				    	break;
				}	
	        }
	        switch(dispatcher_positions.get(position)?1:0)
	        {
	        	case(0): 
					view.layoutReceived.setVisibility(LinearLayout.VISIBLE);
					view.layoutSend.setVisibility(LinearLayout.GONE);					
					break;
				case(1):
					view.layoutReceived.setVisibility(LinearLayout.GONE);
					view.layoutSend.setVisibility(LinearLayout.VISIBLE); 
					break;
	        }	        
		} catch (Exception e) {
			SM.Exception(e.toString());
		}
        return convertView;
    }
	
	/**
	 * Finds the message by seqID and marks its ack flag true. The loop does not stop on a match,
	 * so the last match wins. A message whose seqID is null throws NullPointerException. No view
	 * changes here, so changeView must be called after it.
	 */
	public void setACK(String seqID){
		int position=-1;
		int count=0;
		for(Msg msg: listMessages){
			if(msg.seqID.equals(seqID))
				position=count;
			count++;
		}
		// The range check skips unknown seqIDs (position -1) and messages that have no ack entry.
		if(position>-1 && position < ackPositions.size()){
	    	ackPositions.remove(position);
	    	ackPositions.add(position,true);
		}	
    }
	
	/**
	 * Reapplies the current ack flag to the stored view for this message, without rebinding
	 * anything else. A message with no row shown, or no ack flag, is left to getView.
	 */
	public void changeView(String seqID){
		int position=-1;
		int count=0;
		// Same search as setACK, so both methods settle on the same position when seqIDs repeat.
		for(Msg msg: listMessages){
			if(msg.seqID.equals(seqID))
				position=count;
			count++;
		}
		if(position != -1 && hash.containsKey(position) && position < ackPositions.size()){
			SM.Debug("POSITON : "+position);
			View con = hash.get(position);
			ViewHolder view=(ViewHolder) con.getTag();
			switch(ackPositions.get(position)?1:0){
		    	case(0):
			    	view.imageAck.setVisibility(LinearLayout.VISIBLE);
			        view.textViewNotACK.setVisibility(LinearLayout.VISIBLE);
		    		break;
		    	case(1):
			    	view.imageAck.setVisibility(LinearLayout.INVISIBLE);
			    	view.textViewNotACK.setVisibility(LinearLayout.INVISIBLE);
		    		break;
	    	}	
		}
	}
}
