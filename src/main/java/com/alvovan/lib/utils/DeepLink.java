package com.alvovan.lib.utils;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvovan.lib.common.Params;
import com.alvovan.lib.enums.DeepLinkSubActionType;
import com.alvovan.lib.enums.DeepLinkTypeEnum;

import java.util.List;

/**
 * A parsed deep link. The schema form is &lt;schema&gt;://&lt;action&gt;/&lt;id&gt;/...; the web form is
 * http(s)://&lt;host&gt;/application/&lt;action&gt;/&lt;id&gt;/... (or /activities/...). An unknown or
 * missing action is NON_DEEPLINK, a missing id is "".
 */
public class DeepLink implements Parcelable {

    private final Uri mUri;
    private final DeepLinkTypeEnum mAction;
    private final String mId;

    private DeepLink(Uri uri) {
        mUri = uri;
        List<String> segments = uri.getPathSegments();
        String scheme = uri.getScheme();
        String action;
        int idIndex;
        if (scheme != null && !scheme.equalsIgnoreCase(Params.DEEP_LINK_SCHEMA) && isStartingWithPrefix(uri)) {
            // segments[0] is the prefix, then the action and the id
            action = segments.size() > 1 ? segments.get(1) : "";
            idIndex = 2;
        } else {
            action = uri.getHost() != null ? uri.getHost() : "";
            idIndex = 0;
        }
        mAction = DeepLinkTypeEnum.fromString(action);
        mId = segments.size() > idIndex ? segments.get(idIndex) : "";
    }

    public static DeepLink parse(Uri uri) {
        return new DeepLink(uri);
    }

    /**
     * Whether the link's path starts with one of the web deep link prefixes.
     */
    public static boolean isStartingWithPrefix(Uri uri) {
        String path = uri.getPath();
        return path != null && (path.startsWith(Params.DEEP_LINK_HTTP_PATH_PREFIX)
                || path.startsWith(Params.DEEP_LINK_HTTP_ACTIVITIES_PREFIX));
    }

    public DeepLinkTypeEnum getAction() {
        return mAction;
    }

    /**
     * The purchase kind named by the id, e.g. a subscription for "it.alvovan.subscription.x".
     */
    public DeepLinkSubActionType getSubAction() {
        return DeepLinkSubActionType.fromString(mId);
    }

    public String getId() {
        return mId;
    }

    public Uri getUri() {
        return mUri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUri.toString());
    }

    public static final Creator<DeepLink> CREATOR = new Creator<DeepLink>() {
        @Override
        public DeepLink createFromParcel(Parcel source) {
            return parse(Uri.parse(source.readString()));
        }

        @Override
        public DeepLink[] newArray(int size) {
            return new DeepLink[size];
        }
    };
}
