/*
 * Fills grid cells with sticker thumbnails. Each cell's layout is inflated once and reused through
 * a ViewHolder tag, and the image for the sticker at each position is loaded by ImageManager.
 */
package com.alvovan.lib.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.alvovan.lib.R;
import com.alvovan.lib.managers.ImageManager;
import com.alvovan.lib.server.entities.Sticker;

import java.util.ArrayList;

public class ProfileGamesGridAdapter extends ArrayAdapter<Sticker> {

    private Context mContext;
    private ArrayList<Sticker> mStickerList;

    public ProfileGamesGridAdapter(Context context, int resource, ArrayList<Sticker> stickerList) {
        super(context, resource, stickerList);

        mContext = context;
        // This is the same list handed to super, so positions here index the same items that
        // ArrayAdapter counts.
        mStickerList = stickerList;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;

        if (convertView == null) {

            convertView = LayoutInflater.from(mContext).inflate(R.layout.sticker_pack_grid_item_layout, null);

            holder = new ViewHolder();

            holder.imageView = (ImageView) convertView.findViewById(R.id.stickerGridItemImageView);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Runs on every bind, recycled cells included, so a reused cell is pointed at its new
        // sticker's thumbnail.
        ImageManager.getInstance().loadImage(mStickerList.get(position).getThumbnail(), holder.imageView);

        return convertView;
    }


    /**
     * Holds the image view found when the cell is inflated.
     */
    static class ViewHolder {
        public ImageView imageView;
    }
}
