package com.quabevel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabevel.lib.R;

/**
 * The language pick list: each row shows the language name and its flag. The languages come in
 * the fixed order ar, en, de, tr, ro, ru, es.
 */
public class LanguageSpinnerAdapter extends ArrayAdapter<String>{

    /**
     * Flags in the order of the language list.
     */
    private static final int[] FLAGS = {
        R.drawable.ara,
        R.drawable.en,
        R.drawable.de,
        R.drawable.tr,
        R.drawable.ro,
        R.drawable.ru,
        R.drawable.es
    };

    private String[] languages;
    private LayoutInflater inflater;

    /**
     * textViewResourceId only serves the base ArrayAdapter; rows are built from R.layout.spinner,
     * which holds R.id.language and R.id.icon.
     */
    public LanguageSpinnerAdapter(Context context, int textViewResourceId, String[] languages, LayoutInflater inflater) {
        super(context, textViewResourceId, languages);
        this.languages = languages;
        this.inflater = inflater;
    }

    /**
     * The drop-down and closed views share one builder, so both show the same flag and name.
     */
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
        return getCustomView(position, cnvtView, prnt);
    }

    public View getView(int pos, View cnvtView, ViewGroup prnt) {
        return getCustomView(pos, cnvtView, prnt);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ImagesSpinnerHolder holder = null;

        if(row == null) {
            row = inflater.inflate(R.layout.spinner, parent, false);

            holder = new ImagesSpinnerHolder();
            holder.textSpinner = (TextView) row.findViewById(R.id.language);
            holder.imgSpinner = (ImageView) row.findViewById(R.id.icon);

            row.setTag(holder);
        } else {
            holder = (ImagesSpinnerHolder) row.getTag();
        }

        holder.textSpinner.setText(languages[position]);
        // A language past the known flags shows no flag.
        if (position < FLAGS.length) {
            holder.imgSpinner.setImageResource(FLAGS[position]);
        } else {
            holder.imgSpinner.setImageDrawable(null);
        }

        return row;
    }

    private class ImagesSpinnerHolder {
        ImageView imgSpinner;
        TextView textSpinner;
    }
}
