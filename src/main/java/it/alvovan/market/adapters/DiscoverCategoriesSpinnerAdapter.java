/*
 * Feeds a spinner with Category entries, showing each one's title in a TextView: the closed
 * spinner uses the blue item layout and the open list the gray dropdown layout, each reusing
 * convertView when one is given. The adapter keeps its own reference to the list passed in, and
 * getCount, getPosition and both view methods read that reference.
 */
package it.alvovan.market.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alvovan.lib.server.entities.Category;

import it.alvovan.market.R;

import java.util.List;

public class DiscoverCategoriesSpinnerAdapter extends ArrayAdapter<Category> {
    private List<Category> categories;
    private Context context;

    public DiscoverCategoriesSpinnerAdapter(@NonNull Context context, @NonNull List<Category> objects) {
        super(context, R.layout.item_simple_spinner_white, objects);
        this.context = context;
        this.categories = objects;
    }

    @Override
    public int getPosition(@Nullable Category item) {
        // Returns -1 when the category is absent; matching follows Category.equals, so the first
        // equal entry wins.
        return categories.indexOf(item);
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return categories == null ? 0 : categories.size();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        Category item = categories.get(position);
        TextView view = convertView == null ?
                (TextView) LayoutInflater.from(context).inflate(R.layout.item_simple_spinner_blue, parent, false) :
                (TextView) convertView;
        view.setText(item.getTitle());
        return view;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        Category item = categories.get(position);
        TextView view = convertView == null ?
                (TextView) LayoutInflater.from(context).inflate(R.layout.item_simple_spinner_dropdown_gray, parent, false) :
                (TextView) convertView;
        view.setText(item.getTitle());
        return view;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when entries before it are added or removed.
        return position;
    }
}
