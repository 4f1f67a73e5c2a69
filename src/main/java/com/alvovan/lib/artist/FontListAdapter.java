/*
 * Backs a font picker list in which each row shows the same preview text in one of six typefaces,
 * four built-in and two loaded from the app's assets; each item is the Typeface itself.
 */
package com.alvovan.lib.artist;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvovan.lib.R;

import java.util.ArrayList;
import java.util.List;

public class FontListAdapter extends BaseAdapter {

    private List<Typeface> fontsList;
    private String mText;
    private Context mContext;

    public FontListAdapter(Context context, String selectedTextFromEditBox) {
        this.fontsList = new ArrayList<>();
        this.mText = selectedTextFromEditBox;
        this.mContext = context;

        this.fontsList.add(Typeface.DEFAULT);
        this.fontsList.add(Typeface.MONOSPACE);
        this.fontsList.add(Typeface.SANS_SERIF);
        this.fontsList.add(Typeface.SERIF);
        // createFromAsset fails when the named file is not in the assets folder, so these two
        // files must ship with the app.
        this.fontsList.add(Typeface.createFromAsset(mContext.getAssets(), "font.ttf"));
        this.fontsList.add(Typeface.createFromAsset(mContext.getAssets(), "font-medium.ttf"));
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        // Reuses the row the list passes back and inflates a new one only when none is given.
        if (view == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            view = layoutInflater.inflate(R.layout.text_font_list_item, viewGroup, false);
        }

        // Find corresponding TextView from layout
        TextView spinnerItem  = view.findViewById(R.id.font_list_item);

        // Blank or whitespace-only text is replaced once by the preview string and stays replaced,
        // since mText itself is overwritten.
        if (mText.trim().equals("")) {
            mText = mContext.getResources().getString(R.string.font_preview_text);
        }
        spinnerItem.setText(mText);

        spinnerItem.setTypeface(fontsList.get(position));
        return view;
    }

    @Override
    public int getCount() {
        return fontsList.size();
    }

    @Override
    public Typeface getItem(int i) {
        return fontsList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }
}
