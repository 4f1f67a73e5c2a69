/*
 * RecyclerView row holder whose root view is an OnboardingProfileView, cast once so binding code
 * can reach it directly.
 */
package it.alvovan.market.views.onboarding.screens;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class UserDetailsViewHolder extends RecyclerView.ViewHolder {
    OnboardingProfileView profileView;

    public UserDetailsViewHolder(View itemView) {
        super(itemView);
        profileView = (OnboardingProfileView) itemView;
    }
}
