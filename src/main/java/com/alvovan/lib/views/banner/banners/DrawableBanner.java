/*
 * Adds one int, the drawable resource id, written and read after Banner's fields; CREATOR rebuilds
 * it from a parcel through the private constructor.
 */
package com.alvovan.lib.views.banner.banners;

import android.os.Parcel;

/**
 * Banner showing a drawable resource of the app.
 */
public class DrawableBanner extends Banner {
    private final int mDrawable;

    private DrawableBanner(Parcel in) {
        super(in);
        mDrawable = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written last, matching the read that follows super(in) in the constructor.
        dest.writeInt(mDrawable);
    }

    public int getDrawable() {
        return mDrawable;
    }

    public static final Creator<DrawableBanner> CREATOR = new Creator<DrawableBanner>() {
        @Override
        public DrawableBanner createFromParcel(Parcel in) {
            return new DrawableBanner(in);
        }

        @Override
        public DrawableBanner[] newArray(int size) {
            return new DrawableBanner[size];
        }
    };
}
