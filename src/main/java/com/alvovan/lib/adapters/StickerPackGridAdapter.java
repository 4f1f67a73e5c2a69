/*
 * Shows sticker thumbnails in a grid cell that also holds a progress bar; both are handed to
 * ImageManager when the image is loaded. Cells are inflated once and reused through a ViewHolder
 * tag that keeps both views.
 */
package com.alvovan.lib.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.alvovan.lib.R;
import com.alvovan.lib.managers.ImageManager;
import com.alvovan.lib.server.entities.Sticker;

import java.util.ArrayList;

public class StickerPackGridAdapter extends ArrayAdapter<Sticker> {

    private ArrayList<Sticker> mStickerList;

    public StickerPackGridAdapter(Context context, int resource, ArrayList<Sticker> stickerList) {
        super(context, resource, stickerList);

        // This is the same list passed to super, so positions here index the same items that
        // ArrayAdapter counts.
        mStickerList = stickerList;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;

        if (convertView == null) {

            convertView = LayoutInflater.from(getContext()).inflate(R.layout.sticker_pack_grid_item_layout, null);

            holder = new ViewHolder();

            holder.imageView = (ImageView) convertView.findViewById(R.id.stickerGridItemImageView);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.stickerPackageItemProgressBar);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Runs on every bind, recycled cells included, so the image and progress bar follow the
        // sticker now at this position.
        ImageManager.getInstance().loadImageWithProgressbar(mStickerList.get(position).getThumbnail(), holder.imageView, holder.progressBar);

        return convertView;
    }


    /**
     * Keeps the image view and progress bar found at inflation, so recycled cells skip the
     * lookups.
     */
    static class ViewHolder {
        public ImageView imageView;
        public ProgressBar progressBar;
    }
}
