/*
 * Shows a list of models as grid cells, choosing a cell kind per item: courses, album stores and
 * assigned albums each get a poster cell, and any other model or an empty list gets an empty
 * layout. onBindViewHolder fills the cell's texts, lock icon, progress bar and a cover image
 * loaded with Glide, then attaches click handlers built by the getOn... factories. Each handler
 * records a GameThumbTapped event with the adapter's ThumbSource and then calls the matching
 * listener if one is set. The empty cell's text comes from setEmptyLayout and showEmptyLayout.
 */
package it.alvovan.market.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.enums.ThumbSource;
import com.alvovan.lib.managers.Events;
import com.alvovan.lib.managers.Tinalytics;
import com.alvovan.lib.server.entities.AlbumStore;
import com.alvovan.lib.server.entities.AssignAlbum;
import com.alvovan.lib.server.entities.Course;
import com.alvovan.lib.server.entities.ModelBase;
import com.alvovan.lib.server.entities.User;
import com.alvovan.lib.utils.FallbackImages;

import it.alvovan.market.R;
import it.alvovan.market.interfaces.OnRecyclerItemClickListener;
import it.alvovan.market.interfaces.OnRecyclerItemWithIdClickListener;
import it.alvovan.market.views.ThumbnailProgressBar;

import java.util.List;
import java.util.Locale;

/**
 * Grid adapter showing courses and albums, with an empty layout when there are no items
 */

public class DiscoverGridAdapter extends RecyclerBaseAdapter<DiscoverGridAdapter.ViewHolder, ModelBase> {
    private static final int ROOT_TYPE_SIMPLE = 0;
    private static final int ROOT_TYPE_COURSE = 1;
    private static final int ROOT_TYPE_ALBUM = 2;
    private static final int ROOT_TYPE_ASSIGN = 3;
    private static final int ROOT_TYPE_EMPTY = 4;
    /**
     * Chooses the empty cell's layout: empty_layout when true, empty_view when false.
     */
    private boolean shouldToShowEmptyLayout;
    private ThumbSource source;
    private OnRecyclerItemClickListener<AlbumStore> onAlbumImageClick;
    private OnRecyclerItemClickListener<User> onAlbumProfileClick;
    private OnRecyclerItemWithIdClickListener onCourseGameClick;
    /**
     * Set once; shows or hides each album cell's border view when its holder is created.
     */
    private final boolean withBorder;
    /**
     * Text stored by setEmptyLayout and copied into emptyLayoutText by showEmptyLayout.
     */
    private String pendingLayoutText;
    /**
     * Text bound into the empty cell's title view, when that view exists.
     */
    private String emptyLayoutText;

    public DiscoverGridAdapter(@NonNull List<ModelBase> items, boolean withBorder, ThumbSource source, boolean showEmptyLayout) {
        super(items);
        this.source = source;
        this.withBorder = withBorder;
        this.shouldToShowEmptyLayout = showEmptyLayout;
    }

    @Override
    public int getItemCount() {
        // An empty list still reports one row, which getItemViewType turns into the empty cell; 0
        // items give 1 row, 5 items give 5.
        return Math.max(super.getItemCount(), 1);
    }

    @Override
    public int getItemViewType(int position) {
        // Checks run in the order Course, AlbumStore, AssignAlbum, so an item that is an instance
        // of more than one of these takes the first match. Any other model type gets
        // ROOT_TYPE_SIMPLE.
        return items.size() == 0
                ? ROOT_TYPE_EMPTY
                : items.get(position) instanceof Course
                ? ROOT_TYPE_COURSE
                : items.get(position) instanceof AlbumStore
                ? ROOT_TYPE_ALBUM
                : items.get(position) instanceof AssignAlbum
                ? ROOT_TYPE_ASSIGN
                : ROOT_TYPE_SIMPLE;
    }

    @NonNull
    @Override
    public DiscoverGridAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        DiscoverGridAdapter.ViewHolder holder;
        View rowView;
        switch (viewType) {
            case ROOT_TYPE_COURSE:
                rowView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_discover_course_grid_with_ratio, parent, false);
                holder = new CourseViewHolder(rowView);
                break;
            // Album stores and assigned albums share one layout and holder; they differ only in
            // how onBindViewHolder reaches the AlbumStore.
            case ROOT_TYPE_ALBUM:
            case ROOT_TYPE_ASSIGN:
                rowView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_discover_album_grid_with_ratio, parent, false);
                holder = new DiscoverGridAdapter.AlbumViewHolder(rowView, withBorder);
                break;
            // ROOT_TYPE_SIMPLE and ROOT_TYPE_EMPTY both end here with a plain holder.
            default:
                rowView = LayoutInflater.from(parent.getContext())
                        .inflate(shouldToShowEmptyLayout ? R.layout.empty_layout : R.layout.empty_view, parent, false);
                holder = new DiscoverGridAdapter.ViewHolder(rowView);
                break;
        }
        return holder;
    }

    /**
     * Sets both fields, so the text shows on the next bind; showEmptyLayout additionally rebinds
     * the adapter.
     */
    public void setEmptyLayout(String text) {
        pendingLayoutText = text;
        emptyLayoutText = text;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        int type = viewHolder.getItemViewType();
        switch (type) {
            case ROOT_TYPE_COURSE:
                CourseViewHolder courseHolder = (CourseViewHolder) viewHolder;
                Course course = (Course) items.get(position);
                courseHolder.getGameName().setText(course.getTitle());
                // Course cells never show the lock.
                courseHolder.getLockedImageView().setVisibility(View.GONE);
                courseHolder.getAgeGroup().setText(course.getAgeGroupText());
                // Locale.ENGLISH keeps the digits ASCII whatever the device language; 5 units
                // gives "5 units Course".
                courseHolder.getLessonsCount().setText(String.format(Locale.ENGLISH, "%d units Course", course.getUnitsCount()));
                courseHolder.getFlag().setText(course.getLanguageAbbrivation());
                // Loads the thumbnail as a bitmap, cross-fades it in and applies the cover
                // fallback options from FallbackImages.
                Glide.with(viewHolder.view.getContext())
                        .asBitmap()
                        .transition(BitmapTransitionOptions.withCrossFade())
                        .apply(FallbackImages.getCoverFallback())
                        .load(course.getThumbnail())
                        .into(courseHolder.getPoster());
                // The poster and the whole cell share one handler, so either tap opens the course.
                courseHolder.getPoster().setOnClickListener(getOnCourseGameClick(course));
                courseHolder.getView().setOnClickListener(getOnCourseGameClick(course));
                break;
            case ROOT_TYPE_ALBUM:
                DiscoverGridAdapter.AlbumViewHolder albumHolder = (DiscoverGridAdapter.AlbumViewHolder) viewHolder;
                AlbumStore albumStore = (AlbumStore) items.get(position);
                albumHolder.getGameName().setText(albumStore.getAlbum().getFields().getName());
                // The lock is hidden when the album is free or the in-app subscription flag is on,
                // and shown otherwise.
                albumHolder.getLockedImageView().setVisibility(albumStore.isFree()
                        || AlvoVanApplication.getApplicationInstance().isIAPSubscriptionEnabled()
                        ? View.GONE : View.VISIBLE);
                albumHolder.getAgeGroup().setText(albumStore.getAlbum().getFields().getAgeGroupText());
                // Joins first and last name with one space; a first name "A" and last name "B"
                // give "A B".
                albumHolder.getAuthorFullName().setText(String.format("%s %s", albumStore.getAlbum().getFields().getUser().getFirstName(), albumStore.getAlbum().getFields().getUser().getLastName()));
                albumHolder.getFlag().setText(albumStore.getAlbum().getFields().getLanguageAbbrivation());
                // A new ThumbnailProgressBar wraps the cell's game_progress view on every bind and
                // is given the album store's pk.
                new ThumbnailProgressBar(albumHolder.view.findViewById(R.id.game_progress)).showProgress(albumStore.getPk());
                Glide.with(viewHolder.view.getContext())
                        .asBitmap()
                        .transition(BitmapTransitionOptions.withCrossFade())
                        .apply(FallbackImages.getCoverFallback())
                        .load(albumStore.getAlbum().getFields().getCoverImage())
                        .into(albumHolder.getPoster());
                albumHolder.getPoster().setOnClickListener(getOnAlbumImageClick(albumStore));
                // Tapping the author's name goes to the profile handler; the poster and the rest
                // of the cell open the album.
                albumHolder.getAuthorFullName().setOnClickListener(getOnAlbumProfileClick(albumStore));
                albumHolder.getView().setOnClickListener(getOnAlbumImageClick(albumStore));
                break;
            case ROOT_TYPE_ASSIGN:
                albumHolder = (DiscoverGridAdapter.AlbumViewHolder) viewHolder;
                // The assigned album is unwrapped to its AlbumStore, and the rest mirrors the
                // album case.
                AlbumStore assignAlbumStore = ((AssignAlbum) items.get(position)).getAlbumStore();
                albumHolder.getGameName().setText(assignAlbumStore.getAlbum().getFields().getName());
                albumHolder.getLockedImageView().setVisibility(assignAlbumStore.isFree()
                        || AlvoVanApplication.getApplicationInstance().isIAPSubscriptionEnabled()
                        ? View.GONE : View.VISIBLE);
                albumHolder.getAgeGroup().setText(assignAlbumStore.getAlbum().getFields().getAgeGroupText());
                albumHolder.getAuthorFullName().setText(String.format("%s %s", assignAlbumStore.getAlbum().getFields().getUser().getFirstName(), assignAlbumStore.getAlbum().getFields().getUser().getLastName()));
                new ThumbnailProgressBar(albumHolder.view.findViewById(R.id.game_progress)).showProgress(assignAlbumStore.getPk());
                albumHolder.getFlag().setText(assignAlbumStore.getAlbum().getFields().getLanguageAbbrivation());
                Glide.with(viewHolder.view.getContext())
                        .asBitmap()
                        .transition(BitmapTransitionOptions.withCrossFade())
                        .apply(FallbackImages.getCoverFallback())
                        .load(assignAlbumStore.getAlbum().getFields().getCoverImage())
                        .into(albumHolder.getPoster());
                albumHolder.getPoster().setOnClickListener(getOnAlbumImageClick(assignAlbumStore));
                albumHolder.getAuthorFullName().setOnClickListener(getOnAlbumProfileClick(assignAlbumStore));
                albumHolder.getView().setOnClickListener(getOnAlbumImageClick(assignAlbumStore));
                break;
            default:
                // findViewById returns null when the inflated layout has no title view, and the
                // text is then skipped; models of ROOT_TYPE_SIMPLE also end here.
                TextView titleView = viewHolder.getView().findViewById(R.id.title);
                if (titleView != null) {
                    titleView.setText(emptyLayoutText);
                }
        }
    }

    @NonNull
    private View.OnClickListener getOnCourseGameClick(final Course course) {
        return view -> {
            // Tracking happens on every tap, even with no listener set; the last argument is true
            // for course taps and false for album taps.
            Tinalytics.track(new Events.GameThumbTapped(
                    String.valueOf(course.getId()),
                    course.getTitle(),
                    source,
                    true));
            if (onCourseGameClick != null) {
                onCourseGameClick.onClick(course.getId());
            }
        };
    }

    @NonNull
    private View.OnClickListener getOnAlbumProfileClick(final AlbumStore albumStore) {
        // Logs the same event as an album poster tap, then passes the album's author, not the
        // album, to the profile listener.
        return view -> {
            Tinalytics.track(new Events.GameThumbTapped(
                    String.valueOf(albumStore.getPk()),
                    albumStore.getAlbum().getFields().getName(),
                    source,
                    false));
            if (onAlbumProfileClick != null) {
                onAlbumProfileClick.onClick(albumStore.getAlbum().getFields().getUser());
            }
        };
    }

    @NonNull
    private View.OnClickListener getOnAlbumImageClick(final AlbumStore albumStore) {
        return view -> {
            Tinalytics.track(new Events.GameThumbTapped(
                    String.valueOf(albumStore.getPk()),
                    albumStore.getAlbum().getFields().getName(),
                    source,
                    false));
            if (onAlbumImageClick != null) {
                onAlbumImageClick.onClick(albumStore);
            }
        };
    }

    public void setOnAlbumImageClick(OnRecyclerItemClickListener<AlbumStore> onAlbumImageClick) {
        this.onAlbumImageClick = onAlbumImageClick;
    }

    public void setOnAlbumProfileClick(OnRecyclerItemClickListener<User> onAlbumProfileClick) {
        this.onAlbumProfileClick = onAlbumProfileClick;
    }

    public void setOnCourseGameClick(OnRecyclerItemWithIdClickListener onCourseGameClick) {
        this.onCourseGameClick = onCourseGameClick;
    }

    public void showEmptyLayout() {
        // Re-applies the text from setEmptyLayout and rebinds every row.
        emptyLayoutText = pendingLayoutText;
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * The inflated cell root; the getters below look their child views up in it on each call.
         */
        protected View view;

        ViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
        }

        public View getView() {
            return view;
        }
    }

    public static class CourseViewHolder extends ViewHolder {
        CourseViewHolder(View itemView) {
            super(itemView);
        }

        ImageView getPoster() {
            return view.findViewById(R.id.game_preview);
        }

        TextView getFlag() {
            return view.findViewById(R.id.language);
        }

        TextView getGameName() {
            return view.findViewById(R.id.game_name);
        }

        TextView getLessonsCount() {
            return view.findViewById(R.id.lessons_count);
        }

        TextView getAgeGroup() {
            return view.findViewById(R.id.age_range);
        }

        ImageView getLockedImageView() {
            return view.findViewById(R.id.lock);
        }
    }

    public static class AlbumViewHolder extends DiscoverGridAdapter.ViewHolder {
        AlbumViewHolder(View itemView, boolean withBorder) {
            super(itemView);
            // INVISIBLE rather than GONE keeps the border's space, so cells with and without a
            // border lay out alike.
            itemView.findViewById(R.id.border).setVisibility(withBorder ? View.VISIBLE : View.INVISIBLE);
        }

        ImageView getPoster() {
            return view.findViewById(R.id.game_preview);
        }

        TextView getFlag() {
            return view.findViewById(R.id.language);
        }

        TextView getGameName() {
            return view.findViewById(R.id.game_name);
        }

        TextView getAuthorFullName() {
            return view.findViewById(R.id.author_fullname);
        }

        TextView getAgeGroup() {
            return view.findViewById(R.id.age_range);
        }

        ImageView getLockedImageView() {
            return view.findViewById(R.id.lock);
        }
    }
}
