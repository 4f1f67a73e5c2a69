/*
 * Lists users with name, bio, avatar and a follow/unfollow button, and shows one placeholder row,
 * with optional text, when the list is empty. Follow state is kept on each User and flipped
 * locally on tap, while the id-based listeners carry the request onward. The items list and its
 * base count come from RecyclerBaseAdapter.
 */
package it.alvovan.market.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.alvovan.lib.server.entities.User;
import com.alvovan.lib.utils.FallbackImages;
import com.alvovan.lib.utils.FollowButtonUtils;
import com.alvovan.lib.utils.StringUtils;

import it.alvovan.market.R;
import it.alvovan.market.interfaces.OnRecyclerItemClickListener;
import it.alvovan.market.interfaces.OnRecyclerItemWithIdClickListener;

import java.util.List;

public class FollowListAdapter extends RecyclerBaseAdapter<FollowListAdapter.ViewHolder, User> {

    private OnRecyclerItemWithIdClickListener followClick;
    private OnRecyclerItemWithIdClickListener unfollowClick;
    private OnRecyclerItemClickListener<User> profileClick;
    /**
     * pendingLayoutText holds the text given to setEmptyLayout; emptyLayoutText is what the
     * placeholder row actually shows.
     */
    private String pendingLayoutText;
    private String emptyLayoutText;

    public FollowListAdapter(List<User> items) {
        super(items);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == 1)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_layout, parent, false);
        else
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_user_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // There is always at least one row, so an empty list still gets its placeholder: zero
        // users gives a count of 1, and position 0 has type 1.
        return Math.max(1, super.getItemCount());
    }

    /**
     * Copies the stored text into the placeholder and rebinds every row.
     */
    public void showEmptyLayout() {
        emptyLayoutText = pendingLayoutText;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return items.size() == 0 ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // If no text was ever set, the placeholder keeps the title from its layout.
        if (holder.getItemViewType() == 1) {
            TextView title = holder.view.findViewById(R.id.title);
            if (emptyLayoutText != null)
                title.setText(emptyLayoutText);
        } else {
            User user = items.get(position);

            // First and last names each go through nameCapInitials and are joined with a space.
            holder.title.setText(String.format("%s %s", StringUtils.nameCapInitials(user.getFirstName()), StringUtils.nameCapInitials(user.getLastName())));
            holder.description.setText(user.getBio());
            Glide.with(holder.view.getContext()).asBitmap()
                    .apply(FallbackImages.getIconFallback())
                    .load(user.getPicture())
                    .into(holder.icon);

            // INVISIBLE, unlike GONE, keeps the button's space in the row. FollowButtonUtils
            // decides from the user's pk whether the button appears at all.
            if (!FollowButtonUtils.isFollowButtonVisible(String.valueOf(user.getUserPk())))
                holder.button.setVisibility(View.INVISIBLE);
            else if (user.isFollowed())
                FollowButtonUtils.setUnfollowButton(holder.button);
            else
                FollowButtonUtils.setFollowButton(holder.button);

            // profileClick, followClick and unfollowClick are called without null checks, so all
            // three must be set before any row can be tapped.
            holder.icon.setOnClickListener(view -> profileClick.onClick(user));
            holder.title.setOnClickListener(view -> profileClick.onClick(user));
            // The button is restyled at once and the user's flag flipped afterwards, so the next
            // tap takes the other branch. For example, a followed user passes the pk, narrowed to
            // int, to unfollowClick, shows the Follow style and becomes unfollowed.
            holder.button.setOnClickListener(view -> {
                if (user.isFollowed()) {
                    unfollowClick.onClick((int) user.getUserPk());
                    FollowButtonUtils.setFollowButton(holder.button);
                } else {
                    followClick.onClick((int) user.getUserPk());
                    FollowButtonUtils.setUnfollowButton(holder.button);
                }
                user.setFollowed(!user.isFollowed());
            });
        }
    }

    public void setFollowClick(OnRecyclerItemWithIdClickListener followClick) {
        this.followClick = followClick;
    }

    public void setUnfollowClick(OnRecyclerItemWithIdClickListener unfollowClick) {
        this.unfollowClick = unfollowClick;
    }

    public void setProfileClick(OnRecyclerItemClickListener<User> profileClick) {
        this.profileClick = profileClick;
    }

    /**
     * Sets both fields, so the text appears on the next bind even without a call to
     * showEmptyLayout.
     */
    public void setEmptyLayout(String text) {
        emptyLayoutText = pendingLayoutText = text;
    }

    /**
     * Child views are looked up once per holder. For the placeholder layout, only view is used,
     * and onBindViewHolder finds its title separately.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        View view;
        TextView title, description, button;
        ImageView icon;

        public ViewHolder(View view) {
            super(view);

            this.view = view;

            title = view.findViewById(R.id.userName);
            description = view.findViewById(R.id.userDescription);
            icon = view.findViewById(R.id.userIcon);
            button = view.findViewById(R.id.followBtn);
        }
    }
}
