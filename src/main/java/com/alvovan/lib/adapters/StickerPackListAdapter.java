/*
 * Shows one row per sticker pack, with its thumbnail and a progress bar that are both handed to
 * ImageManager for loading. Each row's layout is inflated once and reused through a ViewHolder
 * tag.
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
import com.alvovan.lib.server.entities.StickerPack;

import java.util.ArrayList;

public class StickerPackListAdapter extends ArrayAdapter<StickerPack> {

    private ArrayList<StickerPack> mStickerPackList;

    public StickerPackListAdapter(Context context, int resource, ArrayList<StickerPack> stickerIconList) {
        super(context, resource, stickerIconList);

        // This is the same list given to super, so positions index the same packs that
        // ArrayAdapter counts.
        mStickerPackList = stickerIconList;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;

        if (convertView == null) {

            convertView = LayoutInflater.from(getContext()).inflate(R.layout.sticker_pack_item_layout, null);

            holder = new ViewHolder();

            holder.imageView = (ImageView) convertView.findViewById(R.id.stickerPackImageView);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.stickerListItemProgressBar);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Indexes the stored list directly.
        StickerPack stickerPack = mStickerPackList.get(position);

        // A null entry in the list skips loading, so a recycled row keeps the image and progress
        // state from the pack it last showed.
        if (stickerPack != null)
            ImageManager.getInstance().loadImageWithProgressbar(stickerPack.getThumbnail(), holder.imageView, holder.progressBar);

        return convertView;
    }

    /**
     * Holds the row's image view and progress bar found at inflation.
     */
    static class ViewHolder {
        public ImageView imageView;
        public ProgressBar progressBar;
    }
}
