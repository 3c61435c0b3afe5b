/*
 * Lists text messages as rows with a fixed contact icon, the sender name found by radio ID and a
 * shortened text. It also shows the time, which is the time of day for today's messages or month,
 * day, hours and minutes for older ones. Row views are reused through a tagged ViewHolder. Any
 * failure while filling a row is logged, and the row is returned as it stands.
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

import com.quabevel.lib.AppParams;
import com.quabevel.lib.Contact;
import com.quabevel.lib.R;
import com.quabevel.lib.SM;
import com.quabevel.libpad.PadTextMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PadMessagesGridViewAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<PadTextMessage> listMessages;

	public PadMessagesGridViewAdapter(Activity a, ArrayList<PadTextMessage> vl, Context cx) {
		activity = a;
		listMessages = vl;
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
			vi = inflator.inflate(R.layout.row_message, null);

			view.imgViewContact = (ImageView) vi.findViewById(R.id.imageViewContact);
			view.txtViewContact = (TextView) vi.findViewById(R.id.textViewContact);
			view.txtViewDateTime = (TextView) vi.findViewById(R.id.textViewLastDate);
			view.txtViewLastMsg = (TextView) vi.findViewById(R.id.textViewLastMsg);
			view.layoutMessage = (LinearLayout) vi.findViewById(R.id.layoutMessage);

			vi.setTag(view);

		} else {
			view = (ViewHolder) vi.getTag();
		}

		try {
			view.imgViewContact.setImageResource(R.drawable.peopleblue_large);
			// The name is resolved from the message's radioID against AppParams.listContacts on
			// every bind, not stored in the row, and " :" is appended.
			view.txtViewContact.setText(Contact.getNameForRadioID(AppParams.listContacts, listMessages.get(position).radioID) + " :");
			
			// Over 25 characters, the text keeps its first 25 and gains "...". A 40-character
			// message shows as 28 characters.
			if (listMessages.get(position).message.length() > 25){
				view.txtViewLastMsg.setText(listMessages.get(position).message.substring(0, 25) + "...");
			} else {
				view.txtViewLastMsg.setText(listMessages.get(position).message);
			}

			SimpleDateFormat dateFormatter = null;
			dateFormatter = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

			Calendar ca = Calendar.getInstance();
			ca.set(Calendar.HOUR_OF_DAY, 0);
			ca.set(Calendar.MINUTE, 0);
			ca.set(Calendar.SECOND, 0);
			ca.set(Calendar.MILLISECOND, 0);

			// Seconds are turned into milliseconds as a long, so large values do not wrap.
			Date dateTimeGMT = new Date(listMessages.get(position).timeGMT * 1000L);

			// Messages after local midnight today show HH:mm:ss; earlier ones show month-day and
			// HH:mm.
			if (dateTimeGMT.after(ca.getTime())) {
				dateFormatter = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
			} else {
				dateFormatter = new SimpleDateFormat("MMM-dd HH:mm", Locale.getDefault());
			}

			view.txtViewDateTime.setText(dateFormatter.format(dateTimeGMT));

		} 
		catch (Exception ex) { SM.Exception(ex.toString());	}



		return vi;
	}



	/**
	 * Child views looked up once when row_message is inflated and kept as the row's tag, so a
	 * reused row skips findViewById.
	 */
	public static class ViewHolder {
		public ImageView imgViewContact;
		public TextView txtViewContact;
		public TextView txtViewDateTime;
		public TextView txtViewLastMsg;
		public LinearLayout layoutMessage;
	}
}
