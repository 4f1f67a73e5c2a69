/*
 * Adapts a list of Category objects to the platform's one-line list row, showing each category's
 * title instead of the default item text.
 */
package com.alvovan.lib.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alvovan.lib.server.entities.Category;

import java.util.List;

/**
 * One row per category of the categories popover, showing its title.
 */
public class CategoriesPopoverListAdapter extends ArrayAdapter<Category> {

    public CategoriesPopoverListAdapter(Context context, List<Category> categories) {
        super(context, android.R.layout.simple_list_item_1, categories);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // The base class inflates or reuses simple_list_item_1, whose root is a TextView, and
        // fills it with toString(); the next line overwrites that text with the title.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getTitle());
        return view;
    }
}
