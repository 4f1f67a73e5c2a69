/*
 * Wraps a Game for editing. The editable state lives in a MutableAlbum, which getAlbum returns,
 * while the inherited album field stays reachable through getSuperAlbum. Games come from three
 * factories: an empty new game, a copy of an in-memory Game, or a game loaded from a path through
 * a chain of observers that waits for the game, then its stored album, then the editable album.
 * Deleting or moving a photo rewrites the photo-index links held by shapes and activities, and
 * save pushes the cover type into the album before writing.
 */
package com.alvovan.lib.repository.model.mutable;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.alvovan.lib.repository.model.Album;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.Question;

import java.io.File;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

public class MutableGame extends Game {
    private MutableAlbum mutableAlbum;
    private static final String TAG = "MutableGame";

    public MutableGame(Parcel in) {
        super(in);
    }

    public MutableGame() {
    }

    /**
     * Rebuilds a game from a parcel through the Parcel constructor; a null parcel yields an empty
     * game with no album.
     */
    public static final Parcelable.Creator<MutableGame> CREATOR = new Parcelable.Creator<MutableGame>() {
        @Override
        public MutableGame createFromParcel(Parcel in) {
            if (in != null) {
                return new MutableGame(in);
            } else {
                return new MutableGame();
            }
        }

        @Override
        public MutableGame[] newArray(int size) {
            return new MutableGame[size];
        }
    };

    public static MutableGame createNewGame() {
        MutableGame game = new MutableGame();
        game.mutableAlbum = new MutableAlbum();
        // Picks a cover type from 0 to 9: a random value of 0.4567 gives 45.67, which mod 10 is
        // 5.67 and casts to 5. mutableAlbum is assigned first so that setCoverType can flag the
        // new album as changed.
        game.setCoverType((int) ((Math.random() * 100) % 10));
        return game;
    }

    /**
     * Returns at once with the game in loading state. The game turns loaded only after three
     * asynchronous steps finish in order: the game itself, its stored album, then the MutableAlbum
     * built from it. Until then getAlbum returns null and isReadyToPlay is false.
     */
    public static MutableGame editGameWithPath(String path) {
        final MutableGame game = new MutableGame();
        game.setLoading();
        game.path = path;
        game.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
            // The observer removes itself once the game reports loaded, so the album chain starts
            // only once; a notification before that only logs.
            if (game.isLoaded()) {
                game.deleteObserver(this);
                if (game.getSuperAlbum() != null) {
                    game.getSuperAlbum().addObserver(new Observer() {
                        @Override
                        public void update(Observable observable1, Object data1) {
                            boolean isQuestionsLoaded = allQuestionsLoaded(game);
                            // This observer stays registered and keeps the game loading until the
                            // stored album is loaded and allQuestionsLoaded passes; only then does
                            // it detach and build the editable copy.
                            if (!game.getSuperAlbum().isLoaded() || !isQuestionsLoaded) {
                                Log.e(TAG, "not all questions loaded");
                                game.setLoading();
                            } else {
                                Log.e(TAG, "Album prepared");
                                game.getSuperAlbum().deleteObserver(this);
                                game.mutableAlbum = new MutableAlbum(game.getSuperAlbum(), game.getPath());
                                // From here on, the game's loaded state follows the editable
                                // album's, set to loaded or loading on each notification.
                                game.mutableAlbum.addObserver((observable2, data2) -> {
                                    if (game.mutableAlbum.isLoaded()) {
                                        Log.e(TAG, "mutable album loaded");
                                        game.setLoaded();
                                    } else {
                                        Log.e(TAG, "mutable album not loaded");
                                        game.setLoading();
                                    }
                                });
                                // Filling runs after the observer is attached, so notifications
                                // raised while filling or preparing reach the game's state.
                                game.mutableAlbum.fillPhotosWith(game.getSuperAlbum(), game.getPath());
                                game.mutableAlbum.fillExtendedInfoWith(game.getSuperAlbum());
                                game.mutableAlbum.prepareAsync();
                            }
                        }
                    });
                    // Preparation starts only after the observer is attached, so the loaded
                    // notification cannot be missed.
                    game.getSuperAlbum().prepareAsync();
                } else {
                    Log.e(TAG, "Super Album is null");
                }
            } else {
                Log.i(TAG, "Can't edit game, game not loaded");
            }
            }
        });
        // Loading starts after the observer is registered. The cover type set next runs while
        // mutableAlbum is still null, so it marks no album as changed.
        game.prepareAsync(true);
        game.setCoverType((int) ((Math.random() * 100) % 10));
        return game;
    }

    /**
     * Builds the editable copy synchronously from an in-memory game. Path, cover type and metaInfo
     * are assigned, the source album becomes the super album, and the MutableAlbum is filled from
     * it at once, without the loading chain used by editGameWithPath. The cover type is set before
     * mutableAlbum exists, so no change is flagged for it.
     */
    public static MutableGame gameWithGame(Game game) {
        MutableGame mutableGame = new MutableGame();
        mutableGame.path = game.path;
        mutableGame.setCoverType(game.getCoverType());
        mutableGame.metaInfo = game.metaInfo;
        mutableGame.album = game.getAlbum();
        mutableGame.mutableAlbum = new MutableAlbum(game.getAlbum(), game.getPath());
        mutableGame.mutableAlbum.fillPhotosWith(game.getAlbum(), game.getPath());
        mutableGame.mutableAlbum.fillExtendedInfoWith(game.getAlbum());

        return mutableGame;
    }

    // Every question needs either points or a shape file present on disk
    private static boolean allQuestionsLoaded(MutableGame game) {
        // Returns true when every question passes, and also when the stored album is not loaded or
        // has no photo list. A question fails only if it has no points and its shape path is set
        // to a file that exists under the game path; the first failure ends both loops and returns
        // false.
        if (game.getSuperAlbum().isLoaded() && game.getSuperAlbum().getPhotos() != null) {
            boolean result = true;
            for (Photo photo : game.getSuperAlbum().getPhotos()) {
                if (photo.getQuestions() != null) {
                    for (Question question : photo.getQuestions()) {
                        boolean isShapeNeed = question.getShapePath() == null || !new File(game.getPath() + File.separator + question.getShapePath()).exists();
                        boolean isPointsExist = question.getPoints() != null && question.getPoints().size() > 0;
                        result = result && (isPointsExist || isShapeNeed);
                        if (!result) {
                            break;
                        }
                    }
                }
                if (!result) {
                    return false;
                }
            }

            return true;
        }
        return true;
    }

    /**
     * Returns the editable album rather than the inherited album field; it is null until a factory
     * or the loading chain assigns it.
     */
    @Override
    public MutableAlbum getAlbum() {
        return mutableAlbum;
    }

    @Override
    public void setCoverType(Integer coverType) {
        // When the != check sees a new value, the editable album is marked changed, which
        // isGameChanged later reads; with no album yet, only the stored value is set.
        if (this.coverType != coverType) {
            if (getAlbum() != null) {
                getAlbum().setAlbumChanged();
            }
        }
        super.setCoverType(coverType);
    }

    public Album getSuperAlbum() {
        return album;
    }

    /**
     * Writes the name to the editable album and the stored album, whichever are present;
     * super.setName is not called.
     */
    @Override
    public void setName(String name) {
        if (getAlbum() != null) {
            getAlbum().setName(name);
        }
        if (getSuperAlbum() != null) {
            getSuperAlbum().setName(name);
        }
    }

    /**
     * Copies the cover type into the album before saving so it is stored with it, then takes the
     * album's path for later use. Requires mutableAlbum to be set, and an IOException from the
     * album's save propagates.
     */
    public void save(Context context) throws IOException {
        mutableAlbum.setCoverType(getCoverType());
        mutableAlbum.save(context);
        path = mutableAlbum.getPath();
    }

    /**
     * Does nothing if any of the four values is null; otherwise passes them unchanged to the
     * album.
     */
    public void buildExtendedInfo(Boolean isActive, Double flag, Integer soundButton, Boolean isSoundEnabled) {
        if (isActive == null || flag == null || soundButton == null || isSoundEnabled == null) {
            return;
        }
        mutableAlbum.buildExtendedInfo(isActive, flag, soundButton, isSoundEnabled);
    }

    @Override
    public boolean isReadyToPlay() {
        if (mutableAlbum == null) {
            return false;
        }
        return mutableAlbum.isReadyToPlay();
    }

    public boolean isGameChanged() {
        return getAlbum() != null && getAlbum().isAlbumChanged();
    }

    /**
     * Renumbers every shape link and activity photo link before the photo is removed. Deleting
     * index 2 of five photos: links to 2 become -1 (no link), links to 3 and 4 become 2 and 3, and
     * links to 0 and 1 stay.
     */
    public void deletePhoto(MutablePhoto photo) {
        int index = getAlbum().getPhotos().indexOf(photo);
        for (MutablePhoto mutablePhoto : getAlbum().getPhotos()) {
            if (mutablePhoto.getActivities() == null || mutablePhoto.getActivities().isEmpty()) {
                continue;
            }
            for (MutableActivityType activity : mutablePhoto.getActivities()) {
                for (MutableShape mutableShape : activity.getShapes()) {
                    int link = mutableShape.getLinkedPhoto();
                    if (link == -1) {
                        continue;
                    }
                    if (link == index) {
                        mutableShape.setLinkedPhoto(-1);
                    } else if (link > index) {
                        mutableShape.setLinkedPhoto(--link);
                    }
                }
                int linkActivity = activity.getLinkToPhoto();
                if (linkActivity == -1) {
                    continue;
                }
                if (linkActivity == index) {
                    activity.setLinkToOtherPhoto(-1);
                } else if (linkActivity > index) {
                    activity.setLinkToOtherPhoto(--linkActivity);
                }
            }
        }
        getAlbum().getPhotos().remove(photo);
        // Flags the album so isGameChanged reports the deletion.
        getAlbum().setAlbumChanged();
    }

    /**
     * Renumbers links the way a remove at from followed by an insert at to shifts indices. Links
     * to the moved photo become to, and links within the range shift by -1 when from < to and by
     * +1 otherwise. Moving from 1 to 3: link 1 becomes 3, 2 becomes 1, 3 becomes 2, and 0 or 4
     * stay.
     */
    public void movePhoto(int from, int to) {
        Log.d(TAG, "Move photo (" + from + " : " + to + ")");
        for (MutablePhoto mutablePhoto : getAlbum().getPhotos()) {
            if (mutablePhoto.getActivities() == null || mutablePhoto.getActivities().isEmpty()) {
                continue;
            }
            for (MutableActivityType activity : mutablePhoto.getActivities()) {
                for (MutableShape mutableShape : activity.getShapes()) {
                    int link = mutableShape.getLinkedPhoto();
                    if (link == -1) {
                        continue;
                    }
                    if (link == from) {
                        Log.d(TAG, "Move photo shape link: " + link + " became " + to);
                        mutableShape.setLinkedPhoto(to);
                        // continue keeps a link already set to to from being shifted again by the
                        // range rule below.
                        continue;
                    }
                    int indexFrom = Math.min(from, to);
                    int indexTo = Math.max(from, to);
                    if (link >= indexFrom && link <= indexTo) {
                        int index = link + (from < to ? -1 : 1);
                        mutableShape.setLinkedPhoto(index);
                        Log.d(TAG, "Start: " + indexFrom + " finish " + indexTo);
                        Log.d(TAG, "Move photo shape link: " + link + " became " + index);
                    }
                }
                int linkActivity = activity.getLinkToPhoto();
                if (linkActivity == -1) {
                    continue;
                }
                if (linkActivity == from) {
                    Log.d(TAG, "Move photo activity link: " + linkActivity + " became " + to);
                    activity.setLinkToOtherPhoto(to);
                    continue;
                }
                int indexFrom = Math.min(from, to);
                int indexTo = Math.max(from, to);
                if (linkActivity >= indexFrom && linkActivity <= indexTo) {
                    int index = linkActivity + (from < to ? -1 : 1);
                    activity.setLinkToOtherPhoto(index);
                    Log.d(TAG, "Start: " + indexFrom + " finish " + indexTo);
                    Log.d(TAG, "Move photo activity link: " + linkActivity + " became " + index);
                }
            }
        }
        // The list is reordered only after all links are rewritten; remove followed by add at to
        // gives the order the renumbering assumed.
        MutablePhoto photo = getAlbum().getPhotos().get(from);
        getAlbum().getPhotos().remove(from);
        getAlbum().getPhotos().add(to, photo);
        getAlbum().setAlbumChanged();
    }

}
