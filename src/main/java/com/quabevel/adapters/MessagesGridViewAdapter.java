/*
 * Shows chat messages as rows with the sender's icon and name, a shortened text and the time
 * received. Row views are reused through a tagged ViewHolder. getIcon searches the same list for a
 * sender's icon.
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

public class MessagesGridViewAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<Msg> listMessages;

	public MessagesGridViewAdapter(Activity a, ArrayList<Msg> vl, Context cx) {
		activity = a;
		listMessages = vl;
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

		// Any exception while filling the row is logged, and the row is returned as it stands. A
		// recycled view can then keep parts of the message it showed before.
		try {

			view.imgViewContact.setImageResource(listMessages.get(position).from.getLargeIcon());

			view.txtViewContact.setText(listMessages.get(position).from.name + " :");
			// A text longer than 25 characters is cut to its first 25 plus "...". A 30-character
			// message shows as 28 characters, while one of exactly 25 shows whole.
			if (listMessages.get(position).message.length() > 25){
				view.txtViewLastMsg.setText(listMessages.get(position).message.substring(0, 25) + "...");
			} else {
				view.txtViewLastMsg.setText(listMessages.get(position).message);
			}

			SimpleDateFormat dateFormatter = null;
			dateFormatter = new SimpleDateFormat("HH:mm:ss");

			// This is midnight today in the default time zone. A message received after it shows
			// only its time, such as 09:15:02, and an older one shows month and day before hours
			// and minutes.
			Calendar ca = Calendar.getInstance();
			ca.set(Calendar.HOUR_OF_DAY, 0);
			ca.set(Calendar.MINUTE, 0);
			ca.set(Calendar.SECOND, 0);
			ca.set(Calendar.MILLISECOND, 0);

			if (listMessages.get(position).received.after(ca.getTime())) {
				dateFormatter = new SimpleDateFormat("HH:mm:ss");
			} else {
				dateFormatter = new SimpleDateFormat("MMM-dd HH:mm");
			}

			view.txtViewDateTime.setText(dateFormatter.format(listMessages.get(position).received));

		} 
		catch (Exception ex) { SM.Exception(ex.toString());	}



		return vi;
	}

	/**
	 * Only for user_type -1, returns the large icon of the first message whose sender name equals
	 * username. Any other type, or no match, gives 0.
	 */
	public int getIcon(int user_type, String username){
		if (user_type == -1){
			for (Msg msg: listMessages) {
				if (msg.from.name.equals(username)){
					int Icon = msg.from.getLargeIcon();
					int id = (int)msg.from.driver_id;
					return Icon;
				}
			}
		}
		return 0;
	}

	public static class ViewHolder {
		public ImageView imgViewContact;
		public TextView txtViewContact;
		public TextView txtViewDateTime;
		public TextView txtViewLastMsg;
		public LinearLayout layoutMessage;
	}
}
