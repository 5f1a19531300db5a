/*
 * Turns a deep link Uri into an action, an optional in-app purchase sub-action and an id. parse
 * takes the action and values from the app scheme's host and path, or from a web URL's second and
 * later path segments. It matches the action to enum names ignoring case and keeps the first value
 * as the id. Only the Uri is written to a Parcel, and reading it back runs parse again.
 */
package com.alvovan.lib.utils;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvovan.lib.common.Params;
import com.alvovan.lib.enums.DeepLinkSubActionType;
import com.alvovan.lib.enums.DeepLinkTypeEnum;

import java.util.Collections;
import java.util.List;

/**
 * A parsed deep link: it.alvovan://&lt;action&gt;/&lt;id or value&gt;... or its web form
 * http://&lt;host&gt;/application/&lt;action&gt;/...; in-app purchase links are
 * it.alvovan://in_app_purchase/&lt;sub-action&gt;/&lt;sku&gt;.
 */
public class DeepLink implements Parcelable {

    public static final Parcelable.Creator<DeepLink> CREATOR = new Parcelable.Creator<DeepLink>() {
        public DeepLink createFromParcel(Parcel in) {
            // Rebuilds every field by parsing the stored Uri string.
            return parse(Uri.parse(in.readString()));
        }

        public DeepLink[] newArray(int size) {
            return new DeepLink[size];
        }
    };

    private final Uri mUri;
    private final DeepLinkTypeEnum mAction;
    private final DeepLinkSubActionType mSubAction;
    private final String mId;

    private DeepLink(Uri uri, DeepLinkTypeEnum action, DeepLinkSubActionType subAction, String id) {
        mUri = uri;
        mAction = action;
        mSubAction = subAction;
        mId = id;
    }

    public static DeepLink parse(Uri uri) {
        String actionName;
        List<String> values;
        if (Params.DEEP_LINK_SCHEMA.equalsIgnoreCase(uri.getScheme())) {
            actionName = uri.getHost();
            values = uri.getPathSegments();
        } else {
            // web form: the first segment is the prefix ("application"), then the action
            List<String> segments = uri.getPathSegments();
            // Example: a path application/A/B gives the action A and the value B; with fewer than
            // two segments the name is null and the action stays NON_DEEPLINK.
            actionName = segments.size() > 1 ? segments.get(1) : null;
            values = segments.size() > 2 ? segments.subList(2, segments.size()) : Collections.<String>emptyList();
        }

        // the action's name is the host in upper case
        DeepLinkTypeEnum action = DeepLinkTypeEnum.NON_DEEPLINK;
        for (DeepLinkTypeEnum type : DeepLinkTypeEnum.values()) {
            // equalsIgnoreCase(null) is false, so a link with no action name stays NON_DEEPLINK.
            if (type.name().equalsIgnoreCase(actionName)) {
                action = type;
                break;
            }
        }

        DeepLinkSubActionType subAction = null;
        if (action == DeepLinkTypeEnum.IN_APP_PURCHASE && !values.isEmpty()) {
            for (DeepLinkSubActionType type : DeepLinkSubActionType.values()) {
                if (type.getDeepLinkValue().equalsIgnoreCase(values.get(0))) {
                    subAction = type;
                    // The second value, or null when there is none, is passed to the matched
                    // sub-action.
                    subAction.setDeepLinkSubActionValueOriginal(values.size() > 1 ? values.get(1) : null);
                    break;
                }
            }
        }

        // The id is always the first value, so for a purchase link it is the sub-action's text
        // rather than the item after it.
        return new DeepLink(uri, action, subAction, values.isEmpty() ? null : values.get(0));
    }

    public DeepLinkTypeEnum getAction() {
        return mAction;
    }

    public DeepLinkSubActionType getSubAction() {
        return mSubAction;
    }

    public Uri getUri() {
        return mUri;
    }

    public String getId() {
        return mId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the Uri is written; CREATOR parses it again on the other side.
        dest.writeString(mUri.toString());
    }
}
