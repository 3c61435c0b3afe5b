/*
 * Applies a typeface loaded from the app's assets to a TextView. The asset path comes from the
 * setFont XML attribute when the view is inflated, or from a direct setCustomFont call. Loaded
 * typefaces go into a static cache keyed by asset path that all instances and TitledComboBox
 * share, so each path is read from assets only until one load succeeds.
 */
package com.quabevel.uicomponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.quabevel.lib.R;

import java.util.Hashtable;

public class EnhancedTextView extends TextView {

	private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();
	
	//constructor & initialization after creation
	public EnhancedTextView(Context context) {
		super(context);
	}

	public EnhancedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomFont(context, attrs);
	}

	public EnhancedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCustomFont(context, attrs);
	}
	
	//set the custom fonts
	private void setCustomFont(Context ctx, AttributeSet attrs) {
		TypedArray ta = ctx.obtainStyledAttributes(attrs, R.styleable.EnhancedTextView);
		String customFont = ta.getString(R.styleable.EnhancedTextView_setFont);
		// A missing attribute gives a null path here, which getTypeFace turns into a false return
		// that leaves the default typeface in place.
		setCustomFont(ctx, customFont);
		ta.recycle();
	}
	
	public boolean setCustomFont(Context ctx, String asset) {
		Typeface tf = getTypeFace(ctx, asset);
		if (tf == null) {
			return false;
		}
		setTypeface(tf);
		return true;
	}
	
	public static Typeface getTypeFace(Context c, String assetPath) {
		
		// The check, load and put all run under the cache lock, so two threads asking for the same
		// new path load it only once.
		synchronized (cache) {
			if (cache == null || assetPath == null)
				return null;
			if (!cache.containsKey(assetPath)) {
				try {
					Typeface t =  Typeface.createFromAsset(c.getAssets(), assetPath);
					cache.put(assetPath, t);
				} catch (Exception e) {
					// A failed load is not cached, so a later call with the same path tries again.
					return null;
				}
			}
			return cache.get(assetPath);
		}
	}



}
