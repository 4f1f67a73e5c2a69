/*
 * Builds the tiles of a drag-and-drop photo grid that edits a MutableGame: one tile per album
 * photo, then one trailing "add photo" tile. view() inflates a layout, wraps its subviews in a
 * PhotoViewWrapper stored as the view's tag, and styles the tile by whether the photo has an
 * engine type. Each wrapper is an Observable: tapping the image or the delete button notifies
 * observers with the tile's tag while currentState briefly holds SELECTED or DELETE. addBitmap
 * appends a photo and arms a one-shot flag, so the next view() call for the last photo position
 * animates that tile and then selects it. setItemPosition passes grid reorders to the game.
 */
package com.alvovan.lib.shelf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.mutable.MutableGame;
import com.alvovan.lib.utils.AppUtils;
import com.alvovan.lib.utils.UiHelper;

import it.alvovan.creator.R;

import java.util.Observable;

@SuppressLint("NewApi")
public class GameCreatorGridAdapter implements DragDropGridAdapter {

    /**
     * Marks the add-photo tile; isAddPhotoView compares with equals, so any Integer equal to 0
     * used as a tag counts as the add tile.
     */
    public static Integer ADD_PHOTO_TAG = 0;
    /**
     * Static and shared by all instances: any constructor on a larger-than-normal screen sets it
     * to 4, and nothing here sets it back to 3.
     */
    public static int COLUMNS_COUNT = 3;

    private Context context;
    private MutableGame game;
    /**
     * Set by addBitmap and cleared by the view() call that animates the newest photo.
     */
    private boolean animateLastView = false;
    /**
     * Loaded from the asset in both constructors and applied to all text in each inflated tile.
     */
    Typeface typeface;

    //---define the states we care about
    public enum State { NORMAL, DELETE, SELECTED }

    public GameCreatorGridAdapter(Context context) {
        this.context = context;
        typeface = Typeface.createFromAsset(context.getAssets(), "font-medium.ttf");

        if (AppUtils.isScreenLargerThanNormal(context.getResources().getConfiguration().screenLayout)) {
            COLUMNS_COUNT = 4;
        }

        // Without a supplied game, the adapter edits a freshly created one.
        game = MutableGame.createNewGame();
    }

    public GameCreatorGridAdapter(Context context, MutableGame aGame) {
        this.context = context;
        typeface = Typeface.createFromAsset(context.getAssets(), "font-medium.ttf");

        if (AppUtils.isScreenLargerThanNormal(context.getResources().getConfiguration().screenLayout)) {
            COLUMNS_COUNT = 4;
        }
        game = aGame;
    }

    public int itemCount() {
        // Photos plus one for the add tile, e.g. 5 photos give 6 items; with no game, album or
        // photo list the count is 1, so only the add tile is shown.
        return game != null && game.getAlbum() != null && game.getAlbum().getPhotos() != null ? game.getAlbum().getPhotos().size()+1 : 1;
    }

    /**
     * Inflates a new view on every call, with no recycling; a position inside the photo list gives
     * a photo tile, and any other position gives the add tile. The long-click listener receives
     * the whole tile view, not the image view.
     */
    public View view(final int position, final View.OnLongClickListener longclickListener) {
        String text = "";
        // Defaults describe the add tile; the photo branch replaces the tag and clears
        // addPhotoRes.
        Object tag = ADD_PHOTO_TAG;
        Bitmap bitmap = null;
        int addPhotoRes = R.drawable.add_new_photo_image;
        int iconRes = 0;

        int frameRes = R.drawable.photo_frame;
        
        LayoutInflater mLayoutInflater  = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view  = mLayoutInflater.inflate(R.layout.game_creator_photo, null);
        UiHelper uiHelper = new UiHelper();
        uiHelper.setTypefaceToAllObject(view, typeface);

		final PhotoViewWrapper wrapper = new PhotoViewWrapper(view);
        // Blue is the default text color; only photos without an engine type switch it to white.
        wrapper.textView.setTextColor(Color.rgb(15, 166, 219));
        wrapper.linkImageView.setVisibility(View.INVISIBLE);
        
        if (game.getAlbum() != null && game.getAlbum().getPhotos() != null && position < game.getAlbum().getPhotos().size()) {
            final Photo photo = (Photo) game.getAlbum().getPhotos().get(position);
            wrapper.linkImageView.setVisibility(photo.isLinkIconVisible() ? View.VISIBLE : View.INVISIBLE);
            bitmap = photo.getThumbImage(0);
            text = context.getString(R.string.add_activity);
            // With an engine type the tile shows the engine icon and long description at full
            // alpha; without one it gets a red frame, white text and an image dimmed to 150 of
            // 255.
            if (photo.getEngineType() != null) {
                iconRes = photo.getEngineBitmapResource();
                text = photo.getLongPhotoDescription();
                // ImageView.setAlpha is used before API 16 and setImageAlpha from then on; both
                // set the image's alpha.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    wrapper.imageView.setAlpha(255);
                } else {
                    wrapper.imageView.setImageAlpha(255);
                }
            } else{
                frameRes = R.drawable.photo_frame_red;
                wrapper.textView.setTextColor(Color.WHITE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    wrapper.imageView.setAlpha(150);
                } else {
                    wrapper.imageView.setImageAlpha(150);
                }
            }
            tag = photo;
            // Clearing addPhotoRes makes the later branch show the thumbnail bitmap, which may be
            // null, instead of the add-photo drawable.
            addPhotoRes = 0;
        } else {
            text = context.getResources().getString(R.string.add_photo);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                wrapper.imageView.setAlpha(255);
            } else {
                wrapper.imageView.setImageAlpha(255);
            }
        }

        if (addPhotoRes != 0) {
            wrapper.imageView.setImageResource(addPhotoRes);
        } else {
            wrapper.imageView.setImageBitmap(bitmap);
        }

        wrapper.textView.setText(text);
        // Left gravity applies only when an icon is shown; the no-icon branch sets center again.
        wrapper.textView.setGravity( iconRes != 0 ? Gravity.LEFT : Gravity.CENTER );
        if (iconRes == 0) {
            wrapper.iconImageView.setImageBitmap(null);
            wrapper.iconImageView.setVisibility(View.GONE);
            // With the icon gone, the left padding drops to 0 and the other paddings are kept.
            wrapper.textView.setPadding(0,wrapper.textView.getPaddingTop(),wrapper.textView.getPaddingRight(),
                    wrapper.textView.getPaddingBottom());
            wrapper.textView.setGravity(Gravity.CENTER);
        } else {
            wrapper.iconImageView.setVisibility(View.VISIBLE);
            wrapper.iconImageView.setImageResource(iconRes);
            AppUtils.isScreenLargerThanNormal(context.getResources().getConfiguration().screenLayout);
        }

        wrapper.frameImageView.setImageResource(frameRes);

        view.setClickable(true);
        wrapper.tag = tag;
        // Storing the wrapper as the view's tag lets grid code reach the tile's data tag and
        // observers from the view.
        view.setTag(wrapper);

        // Only photo tiles become long-clickable, so the add tile cannot start a long-click
        // action.
        if (!wrapper.isAddPhotoView()) {
            wrapper.imageView.setLongClickable(true);
            wrapper.imageView.setOnLongClickListener(v -> longclickListener.onLongClick(view));
        }

        // itemCount()-2 is the last photo, because the add tile comes last; e.g. after adding a
        // fourth photo, itemCount is 5 and position 3 animates. Clearing the flag means each added
        // photo animates at most once.
        if (animateLastView && position == itemCount()-2) {
            final Animation animation = AnimationUtils.loadAnimation(context, R.anim.add_photo_anim);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // After the animation ends, the new tile is reported as selected, as if it had
                    // been tapped.
                    wrapper.notifySelected();
                }
            });
            view.startAnimation(animation);
            animateLastView = false;
        }

        return view;
    }

    public int rowCount() {
        // Rounds up, e.g. 7 items in 3 columns give 3 rows.
        return (int)Math.ceil((double)itemCount()/(double)columnCount());
    }

    public int columnCount() {
        return COLUMNS_COUNT;
    }

    public boolean shouldMoveItemAtIndex(int index) {
        // The add tile's index equals the photo count, so it can never be moved; this expects the
        // album and its photo list to be non-null.
        return index < game.getAlbum().getPhotos().size();
    }

    public void setItemPosition(int oldPosition, int newPosition) {
        game.movePhoto(oldPosition, newPosition);
    }

    public void addBitmap(Bitmap bitmap) {
        // A null bitmap, game or album is ignored, and the animation flag is then left unchanged.
        if (bitmap != null && game != null && game.getAlbum() != null) {
            game.getAlbum().addPhotoFromBitmap(bitmap);
            animateLastView = true;
        }
    }

    public MutableGame getGame() {
        return game;
    }

    /**
     * Per-tile Observable: observers get the tile's tag as the argument and can read currentState
     * during the callback to tell a delete from a selection.
     */
    public class PhotoViewWrapper extends Observable {
        public ImageView imageView;
        public ImageView deleteView;
        public ImageView iconImageView;
        public ImageView linkImageView;
        public ImageView frameImageView;
        public TextView  textView;
        /**
         * Either a Photo or ADD_PHOTO_TAG, assigned by view() after construction.
         */
        public Object tag;
        /**
         * Null until the first notification; it is NORMAL after every notification.
         */
        public State currentState;

        private PhotoViewWrapper(View base) {
            imageView = (ImageView)base.findViewById(R.id.photo_image_view);
            frameImageView = (ImageView)base.findViewById(R.id.frame_image_view);
            textView = (TextView)base.findViewById(R.id.activity_text_view);
            iconImageView = (ImageView)base.findViewById(R.id.activity_image_view);
            deleteView = (ImageView)base.findViewById(R.id.delete_button);
            linkImageView = (ImageView)base.findViewById(R.id.link_image_view);
            deleteView.setClickable(true);
            final PhotoViewWrapper self = this;
            deleteView.setOnClickListener(v -> {
                // Delete does nothing on the add tile.
                if (!self.isAddPhotoView()) {
                    self.currentState = State.DELETE;
                    // Observable only notifies after setChanged, so it must come before
                    // notifyObservers.
                    self.setChanged();
                    self.notifyObservers(tag);
                    self.currentState = State.NORMAL;
                }
            });
            imageView.setOnClickListener(v -> self.notifySelected());
        }

        public boolean isAddPhotoView() {

            // Returns false while tag is still null, before view() assigns it.
            return tag != null && tag.equals(ADD_PHOTO_TAG);
        }

        public void notifySelected() {
            currentState = State.SELECTED;
            setChanged();
            notifyObservers(tag);
            currentState = State.NORMAL;
        }
    }
}
