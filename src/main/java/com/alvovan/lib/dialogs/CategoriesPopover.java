/*
 * Popover that lists categories in a ListView and reports the one tapped. It reuses the show and
 * hide flow of AbstractPopover, passing no finish listener and keeping its own selection listener
 * instead.
 */
package com.alvovan.lib.dialogs;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alvovan.lib.R;
import com.alvovan.lib.adapters.CategoriesPopoverListAdapter;
import com.alvovan.lib.server.entities.Category;
import com.alvovan.lib.utils.AppUtils;

import java.util.List;

public class CategoriesPopover extends AbstractPopover {

    private Context context;

    private List<Category> categories;
    private OnCategorySelectListener onCategorySelectListener;

    public CategoriesPopover(Context context, List<Category> categories, int visibleItemsInList) {
        // The width is 336 dp in pixels; visibleItemsInList is passed unchanged as the content
        // height.
        super(context, new Point((int) AppUtils.convertDpToPixel(336, context.getResources()), visibleItemsInList));
        this.context = context;
        this.categories = categories;

    }

    @Override
    protected int getLayoutId() {
        return R.layout.categories_popover_layout;
    }

    @Override
    protected void setupPopoverViews() {
        ListView categoryList = (ListView) mPopoverView.findViewById(R.id.category_list);
        categoryList.setAdapter(new CategoriesPopoverListAdapter(context, categories));


        // Each position indexes straight into categories because the adapter was built from the
        // same list. The popover hides before the listener runs.
        categoryList.setOnItemClickListener((parent, view, position, id) -> {
            safeHidePopover();
            if (onCategorySelectListener != null) {
                onCategorySelectListener.onCategorySelectListener(categories.get(position));
            }
        });
    }

    public void safeShowPopover(ViewGroup anchorView, View rootView, OnCategorySelectListener onCategorySelectListener) {
        // The listener is stored after the show call and replaces any earlier one, even when the
        // base class skipped showing because a popover was already populated. It is read only at
        // click time, so setting it after setupPopoverViews still takes effect.
        super.safeShowPopover(anchorView, rootView, null);
        this.onCategorySelectListener = onCategorySelectListener;
    }


    public interface OnCategorySelectListener {

        void onCategorySelectListener(Category category);
    }
}
