package com.quabevel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quabevel.lib.AppParams;
import com.quabevel.lib.Contact;
import com.quabevel.lib.R;
import com.quabevel.lib.SM;
import com.quabevel.libpad.PadRecording;
import com.quabevel.radiopad_tetra.PadRecordingsActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * One row per PadRecording, showing the call direction and type, the contact name, the duration
 * and the time. The row being played shows the playing icon; a long press marks a row and asks
 * the activity to delete it, and cancelDelete clears the mark.
 */
public class PadRecordingsGridViewAdapter extends BaseAdapter {

	private PadRecordingsActivity activity;
	private Context context;
	private ArrayList<PadRecording> listRecordings;

	/**
	 * -1 when no row plays.
	 */
	private int playingPosition = -1;
	/**
	 * -1 when no row is marked for deletion.
	 */
	private int deletePosition = -1;

	public PadRecordingsGridViewAdapter(PadRecordingsActivity a, Context cx, ArrayList<PadRecording> recordings) {
		activity = a;
		context = cx;
		listRecordings = recordings;
	}

	public int getCount() {
		return listRecordings.size();
	}

	public PadRecording getItem(int position) {
		return listRecordings.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public ArrayList<PadRecording> getRecordings() {
		return listRecordings;
	}

	/**
	 * Marks the row at position as playing, or clears it. Only one row plays at a time, so marking
	 * a row clears the previous one.
	 */
	public void changePlaying(int position, boolean playing) {
		if (playing) {
			playingPosition = position;
		} else if (playingPosition == position) {
			playingPosition = -1;
		}
		notifyDataSetChanged();
	}

	/**
	 * Called when the user declines the delete dialog: the row loses its delete mark.
	 */
	public void cancelDelete() {
		deletePosition = -1;
		notifyDataSetChanged();
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;

		LayoutInflater inflator = activity.getLayoutInflater();
		ViewHolder view;

		if (vi == null) {
			view = new ViewHolder();
			vi = inflator.inflate(R.layout.row_recordings, null);

			view.layoutRecording = (LinearLayout) vi.findViewById(R.id.layoutRecording);
			view.imgViewPlay = (ImageView) vi.findViewById(R.id.imageViewPlay);
			view.imgViewCallType = (ImageView) vi.findViewById(R.id.imageViewArrows);
			view.txtViewSender = (TextView) vi.findViewById(R.id.textViewSender);
			view.txtViewDuration = (TextView) vi.findViewById(R.id.textViewDuration);
			view.txtViewDateTime = (TextView) vi.findViewById(R.id.textViewDate);

			vi.setTag(view);

		} else {
			view = (ViewHolder) vi.getTag();
		}

		// The grid's long press (not the row's, which would swallow the grid's item clicks) starts
		// a delete. The activity makes a new adapter on every update, so the grid is pointed at
		// the current one.
		((AdapterView<?>) parent).setOnItemLongClickListener(onItemLongClickListener);

		// Any failure while filling the row is logged, and the row is still returned, possibly
		// half filled.
		try {
			PadRecording rec = listRecordings.get(position);

			view.layoutRecording.setSelected(position == playingPosition);

			if (position == deletePosition) {
				view.imgViewPlay.setImageResource(R.drawable.recycle);
			} else if (position == playingPosition) {
				view.imgViewPlay.setImageResource(R.drawable.play_over);
			} else {
				view.imgViewPlay.setImageResource(R.drawable.play);
			}

			view.imgViewCallType.setImageResource(getCallTypeImage(rec));
			view.txtViewSender.setText(getSenderName(rec));
			view.txtViewDuration.setText(getDurationAsString(rec.duration));
			view.txtViewDateTime.setText(getTimeAsString(rec.timeGMT));
		}
		catch (Exception ex) { SM.Exception(ex.toString()); }

		return vi;
	}

	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			deletePosition = position;
			notifyDataSetChanged();
			activity.deleteSelected(position);
			return true;
		}
	};

	/**
	 * The name of the call's contact: the talk group for group calls, the "All Call" text for all
	 * calls, otherwise the unit. Unknown ids show as the number.
	 */
	private String getSenderName(PadRecording rec) {
		if (rec.callType == Contact.ALL) {
			return context.getString(R.string.AllCall);
		}
		if (rec.callType == Contact.GROUP) {
			for (Contact ctc : new ArrayList<Contact>(AppParams.listContacts)) {
				if (ctc.id == rec.radioID && ctc.contactType == Contact.GROUP) {
					return ctc.name;
				}
			}
			return "" + rec.radioID;
		}
		return Contact.getNameForRadioID(new ArrayList<Contact>(AppParams.listContacts), rec.radioID);
	}

	/**
	 * Arrow out for calls made from here, arrow in for received calls, per call type.
	 */
	private int getCallTypeImage(PadRecording rec) {
		switch (rec.callType) {
			case Contact.GROUP:
				return rec.isOutgoing ? R.drawable.call_made_group : R.drawable.call_received_group;
			case Contact.ALL:
				return rec.isOutgoing ? R.drawable.call_made_all : R.drawable.call_received_all;
			default:
				return rec.isOutgoing ? R.drawable.call_made : R.drawable.call_received;
		}
	}

	/**
	 * duration is in seconds, e.g. 75 shows as "1:15".
	 */
	private static String getDurationAsString(int duration) {
		return String.format(Locale.getDefault(), "%d:%02d", duration / 60, duration % 60);
	}

	/**
	 * Same display as the text messages: time only for today, month and day for older calls.
	 */
	private static String getTimeAsString(long timeGMT) {
		Calendar ca = Calendar.getInstance();
		ca.set(Calendar.HOUR_OF_DAY, 0);
		ca.set(Calendar.MINUTE, 0);
		ca.set(Calendar.SECOND, 0);
		ca.set(Calendar.MILLISECOND, 0);

		// timeGMT is in seconds.
		Date dateTimeGMT = new Date(timeGMT * 1000L);

		SimpleDateFormat dateFormatter;
		if (dateTimeGMT.after(ca.getTime())) {
			dateFormatter = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		} else {
			dateFormatter = new SimpleDateFormat("MMM-dd HH:mm", Locale.getDefault());
		}
		return dateFormatter.format(dateTimeGMT);
	}

	public static class ViewHolder {
		public LinearLayout layoutRecording;
		public ImageView imgViewPlay;
		public ImageView imgViewCallType;
		public TextView txtViewSender;
		public TextView txtViewDuration;
		public TextView txtViewDateTime;
	}
}
