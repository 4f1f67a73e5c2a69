/*
 * Holds the fields all banner kinds share. Subclasses chain to its Parcel constructor and its
 * writeToParcel, then add their own field after these two, so reading and writing must keep one
 * order: scale type, position, then the subclass field.
 */
package com.alvovan.lib.views.banner.banners;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import com.alvovan.lib.views.banner.OnBannerClickListener;

/**
 * One page of a banner carousel. Only the scale type and position go into a parcel; the listeners
 * are not parcelled.
 */
public abstract class Banner implements Parcelable {
    private ImageView.ScaleType mScaleType = ImageView.ScaleType.CENTER_CROP;
    private int mPosition;
    private View.OnTouchListener mOnTouchListener;
    private OnBannerClickListener mOnBannerClickListener;

    protected Banner(Parcel in) {
        // The scale type travels as its enum ordinal and is looked up again by index, so both
        // sides need the same ScaleType order.
        mScaleType = ImageView.ScaleType.values()[in.readInt()];
        mPosition = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mScaleType.ordinal());
        dest.writeInt(mPosition);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ImageView.ScaleType getScaleType() {
        return mScaleType;
    }

    public int getPosition() {
        return mPosition;
    }

    public View.OnTouchListener getOnTouchListener() {
        return mOnTouchListener;
    }

    public OnBannerClickListener getOnBannerClickListener() {
        return mOnBannerClickListener;
    }
}
