/*
 * Shows vehicles as rows with an icon, a name, a checked or unchecked mark and a white or
 * light-gray background. The mark and background come from two Boolean lists that follow the
 * vehicle list index for index. getView binds rows and records which row view shows each position.
 * changeDisplayed updates a flag and restyles that row, and changeView restyles a row from the
 * flags alone. The flag lists are the caller's own objects, so a change made on either side is
 * seen by both.
 */
package com.quabevel.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quabevel.lib.R;
import com.quabevel.lib.SM;
import com.quabevel.lib.Vehicle;

import java.util.ArrayList;
import java.util.Hashtable;

public class LiveGridViewAdapter extends BaseAdapter {
	
	/**
	 * Maps each position to the row view now bound to it, so changeView can restyle a row in
	 * place. A recycled view leaves the position it showed before.
	 */
	private Hashtable<Integer, View> hash = new Hashtable<Integer, View>();

	private Activity activity;
	private ArrayList<Vehicle> listVehicle;
	private ArrayList<Boolean> displayedVehicles;
	/**
	 * True paints the row light gray and false paints it white. It is public, so a caller can edit
	 * it directly and then call changeView.
	 */
	public ArrayList<Boolean> disabledVehicles;

	public LiveGridViewAdapter(Activity a, ArrayList<Vehicle> vl, Context cx,
			ArrayList<Boolean> disp, ArrayList<Boolean> disb) {
		activity = a;
		listVehicle = vl;
		displayedVehicles = disp;
		disabledVehicles = disb;
	}

	public int getCount() {
		return listVehicle.size();
	}

	public Vehicle getItem(int position) {
		return listVehicle.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Reuses convertView and its tagged holder when one is given. Otherwise it inflates
	 * row_vehicle and caches its child views in a ViewHolder tag. Each flag list must reach this
	 * position, or the lookup throws.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;

		LayoutInflater inflator = activity.getLayoutInflater();		
		ViewHolder view;

		if (vi == null) {
			view = new ViewHolder();
			vi = inflator.inflate(R.layout.row_vehicle, null);

			view.imgViewIcon = (ImageView) vi.findViewById(R.id.imageViewIcon);
			view.txtViewName = (TextView) vi.findViewById(R.id.textViewName);
			view.imgViewChecked = (ImageView) vi
					.findViewById(R.id.imageViewChecked);
			view.layoutVehicle = (LinearLayout) vi
					.findViewById(R.id.layoutVehicle);

			vi.setTag(view);
		} else {
			view = (ViewHolder) vi.getTag();
		}
		
		// Every put comes after this removal, so a view never sits under two keys and removing its
		// one old entry is enough. Without it, changeView on the old position would restyle a row
		// that now shows another vehicle.
		hash.values().remove(vi);
		hash.put(position, vi);

		
		
		view.imgViewIcon.setImageResource(listVehicle.get(position).getSmallIcon());
		view.txtViewName.setText(listVehicle.get(position).name);

		
		switch (displayedVehicles.get(position) ? 1 : 0) {
		case 0:
			view.imgViewChecked
					.setImageResource(R.drawable.unchecked);
			break;

		case 1:
			view.imgViewChecked.setImageResource(R.drawable.checked);
			break;
		}
		switch (disabledVehicles.get(position) ? 1 : 0) {
		case 0:
			view.layoutVehicle.setBackgroundColor(Color.WHITE);
			break;
		case 1:
			view.layoutVehicle.setBackgroundColor(Color.LTGRAY);
			break;
		}

		return vi;
	}

	// status: 1: enable 0:disable -1 display on start
	public void changeDisplayed(int position, int status) {

		SM.Debug("DISABLE ON START: " + position + "  | " + (disabledVehicles.get(position) ? "true" : "false"));
		SM.Debug("DISPLAY ON START: " + position + "  | " + (displayedVehicles.get(position) ? "true" : "false"));
		
		// Each branch removes the element and inserts the new value at the same index, so the list
		// length and other indices stay the same. For example, status 0 at position 2 turns
		// [false,false,false] into [false,false,true]. Any status other than 1, 0 or -1 changes no
		// flag but still restyles.
		if (status == 1) {
			disabledVehicles.remove(position);
			disabledVehicles.add(position, false);

		} else if (status == 0) {
			disabledVehicles.remove(position);
			disabledVehicles.add(position, true);
		} else if (status == -1) {
			displayedVehicles.remove(position);
			displayedVehicles.add(position, true);
		}

		// The row now showing this position is restyled; with none, a detached row is inflated.
		ViewHolder view = hash.containsKey(position) ? (ViewHolder) hash.get(position).getTag() : new ViewHolder();


		LayoutInflater inflator = activity.getLayoutInflater();
		View vi;
		// Only the fresh holder made for an unmapped position has no views yet. The styling below
		// then goes to a row that is neither attached nor returned.
		if(view.layoutVehicle==null)
		{
			vi = inflator.inflate(com.quabevel.lib.R.layout.row_vehicle, null);
			
			try {
				view.layoutVehicle = (LinearLayout) vi.findViewById(com.quabevel.lib.R.id.layoutVehicle);
				view.imgViewIcon = (ImageView) vi.findViewById(com.quabevel.lib.R.id.imageViewIcon);
				view.imgViewChecked = (ImageView) vi.findViewById(com.quabevel.lib.R.id.imageViewChecked);

				vi.setTag(view);

				view = (ViewHolder) vi.getTag();
			} catch (Exception e) {}
		}

		SM.Debug("DISABLE AFTER: " + position + "  | " + (disabledVehicles.get(position) ? "true" : "false"));
		SM.Debug("DISPLAY AFTER: " + position + "  | " + (displayedVehicles.get(position) ? "true" : "false"));
		
		switch (disabledVehicles.get(position) ? 1 : 0) {
		case 0:
			view.layoutVehicle.setBackgroundColor(Color.WHITE);
			break;
		case 1:
			view.layoutVehicle.setBackgroundColor(Color.LTGRAY);
			break;
		}
		switch (displayedVehicles.get(position) ? 1 : 0) {
		case 0:
			view.imgViewChecked
					.setImageResource(R.drawable.unchecked);
			break;

		case 1:
			view.imgViewChecked.setImageResource(R.drawable.checked);
			break;
		}
		
		
		
	}
	
	/**
	 * Changes no flag; it only paints the mapped row from the lists as they stand.
	 */
	public void changeView(int position) {
		
		
		
		// A position with no row shown has nothing to restyle; getView styles it when bound.
		View con = hash.get(position);
		if (con == null)
			return;
		
		
		ViewHolder view;
		
		
		view = (ViewHolder) con.getTag();
		
		
		
		
		switch (disabledVehicles.get(position) ? 1 : 0) {
		case 0:
			view.layoutVehicle.setBackgroundColor(Color.WHITE);
			break;
		case 1:
			view.layoutVehicle.setBackgroundColor(Color.LTGRAY);
			break;
		}
		switch (displayedVehicles.get(position) ? 1 : 0) {
		case 0:
			view.imgViewChecked
					.setImageResource(R.drawable.unchecked);
			break;

		case 1:
			view.imgViewChecked.setImageResource(R.drawable.checked);
			break;
		}
	}	
	
	// Convert drawable to grayscale
	protected Drawable convertToGrayscale(Drawable a) {
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0); // Change to 0-1 gradually for animation
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		// The filter is set on the drawable that was passed in, and that same object is returned.
		// A saturation of 0 leaves only gray tones.
		a.setColorFilter(filter);
		return a;
	}


	/**
	 * Child views found once per inflated row and stored as its tag. In a holder built by
	 * changeDisplayed's fallback, txtViewName stays null.
	 */
	public static class ViewHolder {
		public ImageView imgViewIcon;
		public TextView txtViewName;
		public ImageView imgViewChecked;
		public LinearLayout layoutVehicle;
	}
}
