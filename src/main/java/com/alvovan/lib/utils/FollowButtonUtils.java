/*
 * Styles a TextView as a follow, following or logout button by setting its text and rounded
 * background resources, and decides whether the follow button applies to a given user.
 */
package com.alvovan.lib.utils;

import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.managers.LoginManager;

public class FollowButtonUtils {

    public static void setUnfollowButton(TextView followButton) {
        followButton.setText(R.string.following);
        followButton.setBackgroundResource(R.drawable.roundedbutton_lightblue);
    }

    public static void setFollowButton(TextView followButton) {
        followButton.setText(R.string.follow);
        followButton.setBackgroundResource(R.drawable.roundedbutton_tt_green_color);
    }

    public static boolean isFollowButtonVisible(String userPk) {
        if (LoginManager.getInstance().getCurrentAccount() == null)
            return false;

        // Shown only when an account is logged in and userPk differs from that account's user key
        // compared as a string.
        return !LoginManager.getInstance().getCurrentAccount().getUser_pk().toString().equals(userPk);
    }

    public static void setLogoutButton(TextView logoutButton) {
        logoutButton.setText(R.string.logout);
        logoutButton.setBackgroundResource(R.drawable.roundedbutton_red);
    }
}
