/*
 * Shows a conversation in which every row holds both a sent and a received bubble, filled with the
 * same text and time. The outgoing flag at that position then decides which bubble is visible. A
 * second flag list marks delivery and is read only when it is non-empty. Both flag lists are the
 * caller's objects, indexed like the message list.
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

import com.quabevel.lib.R;
import com.quabevel.lib.SM;
import com.quabevel.libpad.PadTextMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

public class PadConversationGridViewAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<PadTextMessage> listMessages;
	private ArrayList<Boolean> outgoingPositions = new ArrayList<Boolean>();
	private ArrayList<Boolean> ackPositions = new ArrayList<Boolean>();
	private Hashtable<Integer, View> hash = new Hashtable<Integer, View>();

	public PadConversationGridViewAdapter(Activity a, ArrayList<PadTextMessage> vl, Context cx,
			ArrayList<Boolean> outgoingPositions, ArrayList<Boolean> ackPositions) {
		activity = a;
		listMessages = vl;
		this.outgoingPositions = outgoingPositions;
		this.ackPositions = ackPositions;
	}

	public int getCount() {
		return listMessages.size();
	}

	public PadTextMessage getItem(int position) {
		return listMessages.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}
	
	public ArrayList<PadTextMessage> getMessages() {
		return listMessages;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;

		LayoutInflater inflator = activity.getLayoutInflater();		
		ViewHolder view;

		if (vi == null) {
			view = new ViewHolder();

			vi = inflator.inflate(R.layout.row_conversation, null);

			view.imgViewContact = (ImageView) vi.findViewById(R.id.imageViewSenderIco);
			view.txtViewMsg = (TextView) vi.findViewById(R.id.textViewSendMsg);
			view.txtViewDateTime = (TextView) vi.findViewById(R.id.textViewSendDate);

			view.imgViewReceivedContact = (ImageView) vi.findViewById(R.id.imageViewReceivedIco);
			view.txtViewReceivedMsg = (TextView) vi.findViewById(R.id.textViewReceivedMsg);
			view.txtViewReceivedDateTime = (TextView) vi.findViewById(R.id.textViewReceivedDate);

			view.layoutSend = (LinearLayout) vi.findViewById(R.id.layoutSend);
			view.layoutReceived = (LinearLayout) vi.findViewById(R.id.layoutReceived);

			view.textViewNotACK = (TextView) vi.findViewById(R.id.textViewNotACK);
			view.imageAck = (ImageView) vi.findViewById(R.id.imageAck);


			vi.setTag(view);

		} else {
			view = (ViewHolder) vi.getTag();
		}

		// An index past the end of a flag list, or any other exception, is logged by the catch
		// below. Steps already done stay in place, so a recycled row may mix new and old content.
		try {

			hash.put(position, vi);


			SimpleDateFormat dateFormatter = null;
			dateFormatter = new  SimpleDateFormat("HH:mm MMM-dd", Locale.getDefault());

			Calendar ca = Calendar.getInstance();
			ca.set(Calendar.HOUR_OF_DAY, 0);
			ca.set(Calendar.MINUTE, 0);
			ca.set(Calendar.SECOND, 0);
			ca.set(Calendar.MILLISECOND, 0);

			// timeGMT holds seconds. The long literal makes the product a long millisecond count,
			// so large second values cannot wrap as an int product would.
			Date dateTimeGMT = new Date(listMessages.get(position).timeGMT * 1000L);

			// Compared with local midnight today: today's messages show HH:mm:ss, and older ones
			// show hours and minutes followed by month and day.
			if (dateTimeGMT.after(ca.getTime())) {
				dateFormatter = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
			} else {
				dateFormatter = new SimpleDateFormat("HH:mm MMM-dd", Locale.getDefault());
			}

			// Both halves are filled here so the row suits either direction. The outgoing switch
			// below hides one of them.
			view.imgViewContact.setImageResource(R.drawable.peoplegreen_large);

			view.txtViewMsg.setText(listMessages.get(position).message);
			view.txtViewDateTime.setText(dateFormatter.format(dateTimeGMT));

			view.imgViewReceivedContact.setImageResource(R.drawable.peopleblue_large);

			view.txtViewReceivedMsg.setText(listMessages.get(position).message);
			view.txtViewReceivedDateTime.setText(dateFormatter.format(dateTimeGMT));



			// With an empty ack list this step is skipped, and the ACK views keep what the layout
			// or a recycled row set. Otherwise false shows the not-acknowledged text and image,
			// and true hides them with INVISIBLE, which keeps their space.
			if (ackPositions.size() > 0) {
				switch (ackPositions.get(position) ? 1 : 0) {
				case 0:
					view.textViewNotACK.setVisibility(View.VISIBLE);
					view.imageAck.setVisibility(View.VISIBLE);
					break;

				case 1:
					view.textViewNotACK.setVisibility(View.INVISIBLE);
					view.imageAck.setVisibility(View.INVISIBLE);
					break;
				}
			}

			// False shows the received half and true the sent half. GONE drops the hidden half
			// from layout, so the row is only as tall as the bubble shown.
			switch (outgoingPositions.get(position) ? 1 : 0) {
			case 0:
				view.layoutReceived.setVisibility(View.VISIBLE);
				view.layoutSend.setVisibility(View.GONE);
				break;

			case 1:
				view.layoutReceived.setVisibility(View.GONE);
				view.layoutSend.setVisibility(View.VISIBLE);
				break;
			}

		} 
		catch (Exception ex) { SM.Exception(ex.toString());	}



		return vi;
	}



	public static class ViewHolder {
		public ImageView imgViewContact;
		public TextView txtViewMsg;
		public TextView txtViewDateTime;

		public ImageView imgViewReceivedContact;
		public TextView txtViewReceivedMsg;
		public TextView txtViewReceivedDateTime;
		
		public TextView textViewNotACK;
		public ImageView imageAck;

		public LinearLayout layoutSend;
		public LinearLayout layoutReceived;


	}
}
