package com.alvovan.lib.views.banner.banners;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import com.alvovan.lib.views.banner.OnBannerClickListener;

/**
 * One page of a banner carousel. Only the scale type and position go into a parcel; the listeners
 * stay with the instance they were set on.
 */
public abstract class Banner implements Parcelable {
    private ImageView.ScaleType mScaleType = ImageView.ScaleType.CENTER_CROP;
    private int mPosition;
    private View.OnTouchListener mOnTouchListener;
    private OnBannerClickListener mOnBannerClickListener;

    protected Banner() {
    }

    protected Banner(Parcel in) {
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

    public void setScaleType(ImageView.ScaleType scaleType) {
        mScaleType = scaleType;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public View.OnTouchListener getOnTouchListener() {
        return mOnTouchListener;
    }

    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        mOnTouchListener = onTouchListener;
    }

    public OnBannerClickListener getOnBannerClickListener() {
        return mOnBannerClickListener;
    }

    public void setOnBannerClickListener(OnBannerClickListener onBannerClickListener) {
        mOnBannerClickListener = onBannerClickListener;
    }
}
