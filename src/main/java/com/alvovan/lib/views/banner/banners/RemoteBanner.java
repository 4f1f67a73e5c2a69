/*
 * Follows the same parcel pattern as DrawableBanner, with the URL string as the subclass field.
 * Only the URL is written, so the placeholder and error drawables come back null after
 * unparcelling.
 */
package com.alvovan.lib.views.banner.banners;

import android.graphics.drawable.Drawable;
import android.os.Parcel;

/**
 * Banner loaded from a URL, with an optional placeholder and error drawable (not parcelled).
 */
public class RemoteBanner extends Banner {
    private final String mUrl;
    private Drawable mPlaceHolder;
    private Drawable mErrorDrawable;

    private RemoteBanner(Parcel in) {
        super(in);
        // Read after super(in), mirroring writeToParcel, which writes the URL after Banner's scale
        // type and position.
        mUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mUrl);
    }

    public String getUrl() {
        return mUrl;
    }

    public Drawable getPlaceHolder() {
        return mPlaceHolder;
    }

    public Drawable getErrorDrawable() {
        return mErrorDrawable;
    }

    /**
     * The platform looks for a static CREATOR field on a Parcelable to rebuild it from a parcel.
     */
    public static final Creator<RemoteBanner> CREATOR = new Creator<RemoteBanner>() {
        @Override
        public RemoteBanner createFromParcel(Parcel in) {
            return new RemoteBanner(in);
        }

        @Override
        public RemoteBanner[] newArray(int size) {
            return new RemoteBanner[size];
        }
    };
}
