/*
 * Feeds a category spinner whose closed state always shows the fixed label "Categories", while the
 * open list shows each category's title. Both views reuse convertView when one is supplied and
 * inflate a new row only when it is null.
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

public class DiscoverListCategoriesSpinnerAdapter extends ArrayAdapter<Category> {

    private Context context;
    private List<Category> categories;

    public DiscoverListCategoriesSpinnerAdapter(@NonNull Context context, @NonNull List<Category> categories) {
        super(context, R.layout.item_simple_spinner_gray, categories);
        this.context = context;
        this.categories = categories;
    }

    @Override
    public int getCount() {
        return categories == null ? 0 : categories.size();
    }

    /**
     * Matching uses List.indexOf, so it compares with equals and returns -1 for a category that
     * isn't in the list.
     */
    @Override
    public int getPosition(@Nullable Category obj) {
        return categories.indexOf(obj);
    }

    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        TextView view;

        if (convertView == null)
            view = (TextView) LayoutInflater.from(context).inflate(R.layout.item_simple_spinner_gray, parent, false);
        else view = (TextView) convertView;

        // The label ignores position, so the closed spinner never shows which category is
        // selected.
        view.setText("Categories");
        return view;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        Category category = categories.get(position);
        TextView view;

        if (convertView == null)
            view = (TextView) LayoutInflater.from(context).inflate(R.layout.item_simple_spinner_dropdown_gray, parent, false);
        else view = (TextView) convertView;

        view.setText(category.getTitle());
        return view;
    }

    /**
     * Ids are just positions, so a category's id changes if the list is reordered.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
