/*
 * Fills a discover row from a mixed list of courses, store albums and assigned albums, or with
 * skeleton cards while the list is null or empty. getItemViewType gives each position a numeric
 * type. onCreateViewHolder inflates the layout for that type, and onBindViewHolder casts the
 * holder and the item back by the same type, so the three switches must stay in step. Taps are
 * recorded as analytics events and then passed to optional listeners, which the owning screen sets
 * through the package-private setters.
 */
package it.alvovan.market.adapters;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.shimmer.ShimmerFrameLayout;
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

public class DiscoverLineAdapter extends RecyclerView.Adapter<DiscoverLineAdapter.ViewHolder> {

    /**
     * The list is stored by reference. When it is null or empty, the whole row switches to
     * skeleton mode instead of showing nothing.
     */
    private List<ModelBase> items;
    /**
     * Tap listeners are optional: when one is null, a tap is still tracked but goes no further.
     * onAlbumImageClick also decides whether skeleton cards shimmer.
     */
    private OnRecyclerItemClickListener<AlbumStore> onAlbumImageClick;
    private OnRecyclerItemClickListener<User> onAlbumProfileClick;
    private OnRecyclerItemWithIdClickListener onCourseGameClick;

    /**
     * Package-private, so only classes in this package can build the row; the list is kept as
     * given.
     */
    DiscoverLineAdapter(List<ModelBase> items) {
        this.items = items;
    }


    /**
     * Type codes are 1 for a course, 2 for a store album, 3 for an assigned album, 4 for a
     * skeleton slot and 0 for any other model. The empty check must come first: getItemCount
     * reports placeholder slots while items is empty, so calling get on it here would fail.
     */
    @Override
    public int getItemViewType(int position) {
        if (items == null || items.isEmpty())
            return 4;
        else if (items.get(position) instanceof Course)
            return 1;
        else if (items.get(position) instanceof AlbumStore)
            return 2;
        else if (items.get(position) instanceof AssignAlbum)
            return 3;
        else return 0;
    }

    @NonNull
    @Override
    public DiscoverLineAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Store albums and assigned albums share one layout. Skeleton slots also get an
        // AlbumViewHolder, but only their shimmer container is touched. Type 0 gets a plain empty
        // row that onBindViewHolder leaves unbound.
        switch (viewType) {
            case 1:
                return new DiscoverLineAdapter.CourseViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_discover_course_line, parent, false));
            case 2:
            case 3:
                return new DiscoverLineAdapter.AlbumViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_discover_album_line, parent, false));
            case 4:
                return new DiscoverLineAdapter.AlbumViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_discover_album_line_skeleton, parent, false));
            default:
                return new DiscoverLineAdapter.EmptyViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_discover_empty_line, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull DiscoverLineAdapter.ViewHolder holder, int position) {
        AlbumStore item;
        ShimmerFrameLayout shimmerFrameLayout;
        // Dispatches on the holder's type rather than re-checking the item, relying on
        // getItemViewType having classified this same position.
        switch (holder.getItemViewType()) {
            case 1:
                CourseViewHolder courseViewHolder = (CourseViewHolder) holder;
                Course course = (Course) items.get(position);
                courseViewHolder.getGameName().setText(course.getTitle());
                // Courses never show the lock, unlike albums, whose lock depends on price and
                // subscription.
                courseViewHolder.getLockedImageView().setVisibility(View.GONE);
                courseViewHolder.getAgeGroup().setText(course.getAgeGroupText());
                courseViewHolder.getLessonsCount().setText(String.format(AlvoVanApplication.getStr(R.string.units_count), course.getUnitsCount()));
                courseViewHolder.getFlag().setText(course.getLanguageAbbrivation());
                // RGB_565 stores two bytes per pixel against ARGB_8888's four, and hardware
                // bitmaps are turned off. The shared cover-fallback options from FallbackImages
                // are applied before loading.
                Glide.with(holder.view.getContext()).asBitmap()
                        .apply(new RequestOptions().disallowHardwareConfig().format(DecodeFormat.PREFER_RGB_565))
                        .transition(BitmapTransitionOptions.withCrossFade())
                        .apply(FallbackImages.getCoverFallback())
                        .load(course.getThumbnail())
                        .into(courseViewHolder.getPoster());
                // Both the poster and the whole card open the course, and the listener receives
                // the course's id.
                courseViewHolder.getPoster().setOnClickListener(getOnCourseGameClick(course));
                courseViewHolder.getView().setOnClickListener(getOnCourseGameClick(course));
                break;
            case 2:
                AlbumViewHolder albumViewHolder = (AlbumViewHolder) holder;
                item = (AlbumStore) items.get(position);
                albumViewHolder.getGameName().setText(item.getAlbum().getFields().getName());
                // The lock is hidden when the album is free or the app-wide in-app subscription is
                // enabled. It is set on every bind because a recycled holder keeps the previous
                // row's visibility.
                albumViewHolder.getLockedImageView().setVisibility(item.isFree() || AlvoVanApplication.getApplicationInstance().isIAPSubscriptionEnabled() ? View.GONE : View.VISIBLE);
                albumViewHolder.getAgeGroup().setText(item.getAlbum().getFields().getAgeGroupText());
                albumViewHolder.getAuthorFullName().setText(String.format("%s %s", item.getAlbum().getFields().getUser().getFirstName(),
                        item.getAlbum().getFields().getUser().getLastName()));
                // A new ThumbnailProgressBar wraps this card's progress bar on each bind and is
                // given the album's pk.
                new ThumbnailProgressBar((ProgressBar) albumViewHolder.view.findViewById(R.id.game_progress)).showProgress(item.getPk());
                albumViewHolder.getFlag().setText(item.getAlbum().getFields().getLanguageAbbrivation());
                Glide.with(holder.view.getContext()).asBitmap()
                        .apply(new RequestOptions().disallowHardwareConfig().format(DecodeFormat.PREFER_RGB_565))
                        .transition(BitmapTransitionOptions.withCrossFade())
                        .apply(FallbackImages.getCoverFallback())
                        .load(item.getAlbum().getFields().getCoverImage())
                        .into(albumViewHolder.getPoster());
                // The poster and the card open the album; the author name opens the author's
                // profile.
                albumViewHolder.getPoster().setOnClickListener(getOnAlbumImageClick(item));
                albumViewHolder.getAuthorFullName().setOnClickListener(getOnAlbumProfileClick(item));
                albumViewHolder.getView().setOnClickListener(getOnAlbumImageClick(item));

                break;
            // An assigned album is unwrapped to its AlbumStore and then bound exactly like case 2,
            // so listeners receive the inner AlbumStore, not the AssignAlbum.
            case 3:
                AlbumViewHolder albumStoreViewHolder = (AlbumViewHolder) holder;
                AlbumStore albumStore = ((AssignAlbum) items.get(position)).getAlbumStore();
                albumStoreViewHolder.getGameName().setText(albumStore.getAlbum().getFields().getName());
                albumStoreViewHolder.getLockedImageView().setVisibility(albumStore.isFree() || AlvoVanApplication.getApplicationInstance().isIAPSubscriptionEnabled() ? View.GONE : View.VISIBLE);
                albumStoreViewHolder.getAgeGroup().setText(albumStore.getAlbum().getFields().getAgeGroupText());
                albumStoreViewHolder.getAuthorFullName().setText(String.format("%s %s", albumStore.getAlbum().getFields().getUser().getFirstName(),
                        albumStore.getAlbum().getFields().getUser().getLastName()));
                new ThumbnailProgressBar((ProgressBar) albumStoreViewHolder.view.findViewById(R.id.game_progress)).showProgress(albumStore.getPk());
                albumStoreViewHolder.getFlag().setText(albumStore.getAlbum().getFields().getLanguageAbbrivation());
                Glide.with(holder.view.getContext()).asBitmap()
                        .apply(new RequestOptions().disallowHardwareConfig().format(DecodeFormat.PREFER_RGB_565))
                        .transition(BitmapTransitionOptions.withCrossFade())
                        .apply(FallbackImages.getCoverFallback())
                        .load(albumStore.getAlbum().getFields().getCoverImage())
                        .into(albumStoreViewHolder.getPoster());
                albumStoreViewHolder.getPoster().setOnClickListener(getOnAlbumImageClick(albumStore));
                albumStoreViewHolder.getAuthorFullName().setOnClickListener(getOnAlbumProfileClick(albumStore));
                albumStoreViewHolder.getView().setOnClickListener(getOnAlbumImageClick(albumStore));
                break;
            case 4:
                // A skeleton layout without the shimmer container is left untouched.
                shimmerFrameLayout = holder.view.findViewById(R.id.shimmer_view_container);

                if (shimmerFrameLayout == null)
                    return;

                // Shimmer runs only once an album-image listener is set and is stopped otherwise.
                // Placeholders bound before setOnAlbumImageClick therefore stay still until they
                // are bound again.
                if (onAlbumImageClick == null)
                    shimmerFrameLayout.stopShimmer();
                else shimmerFrameLayout.startShimmer();
                break;
        }
    }

    /**
     * A profile tap records the same thumbnail-tap event as an image tap, with the album's pk and
     * name, before passing the album's author to the listener.
     */
    @NonNull
    private View.OnClickListener getOnAlbumProfileClick(AlbumStore item) {
        return view -> {
            Tinalytics.track(new Events.GameThumbTapped(String.valueOf(item.getPk()), item.getAlbum().getFields().getName(), ThumbSource.Market, false));
            if (onAlbumProfileClick != null)
                onAlbumProfileClick.onClick(item.getAlbum().getFields().getUser());
        };
    }

    /**
     * The returned listener captures this album. The event's last argument is false here and true
     * for courses in getOnCourseGameClick.
     */
    @NonNull
    private View.OnClickListener getOnAlbumImageClick(AlbumStore item) {
        return view -> {
            Tinalytics.track(new Events.GameThumbTapped(String.valueOf(item.getPk()), item.getAlbum().getFields().getName(), ThumbSource.Market, false));
            if (onAlbumImageClick != null)
                onAlbumImageClick.onClick(item);
        };
    }

    /**
     * The course event carries the course id and title, and the listener receives only the id.
     */
    @NonNull
    private View.OnClickListener getOnCourseGameClick(Course item) {
        return view -> {
            Tinalytics.track(new Events.GameThumbTapped(String.valueOf(item.getId()), item.getTitle(), ThumbSource.Market, true));
            if (onCourseGameClick != null)
                onCourseGameClick.onClick(item.getId());
        };
    }

    /**
     * With no items, returns the shimmer_placeholder_thumbnail_count integer resource, so the row
     * shows that many skeleton cards, each typed 4.
     */
    @Override
    public int getItemCount() {
        if (items == null || items.isEmpty())
            return AlvoVanApplication.getAppContext().getResources().getInteger(R.integer.shimmer_placeholder_thumbnail_count);
        else
            return items.size();
    }

    /**
     * The click lambdas read these fields at tap time, so setting a listener later affects rows
     * already bound. The shimmer choice is made at bind time and needs a rebind.
     */
    void setOnAlbumImageClick(OnRecyclerItemClickListener<AlbumStore> onAlbumImageClick) {
        this.onAlbumImageClick = onAlbumImageClick;
    }

    void setOnAlbumProfileClick(OnRecyclerItemClickListener<User> onAlbumProfileClick) {
        this.onAlbumProfileClick = onAlbumProfileClick;
    }

    void setOnCourseGameClick(OnRecyclerItemWithIdClickListener onCourseGameClick) {
        this.onCourseGameClick = onCourseGameClick;
    }

    /**
     * Keeps the inflated root. The subclasses look child views up by id on every getter call
     * instead of caching them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        protected View view;

        @SuppressLint("ClickableViewAccessibility")
        ViewHolder(View view) {
            super(view);
            this.view = view;
        }

        public View getView() {
            return view;
        }
    }

    /**
     * Each getter runs findViewById on the card root, so these ids must exist in the album layout.
     * Skeleton cards share this class, but their getters are never called.
     */
    public static class AlbumViewHolder extends DiscoverLineAdapter.ViewHolder {
        AlbumViewHolder(View view) {
            super(view);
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

    /**
     * Same lookup-per-call pattern as the album holder, with a lessons count where albums show an
     * author name.
     */
    public static class CourseViewHolder extends DiscoverLineAdapter.ViewHolder {
        CourseViewHolder(View view) {
            super(view);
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

    public static class EmptyViewHolder extends DiscoverLineAdapter.ViewHolder {
        EmptyViewHolder(View view) {
            super(view);
        }
    }
}
