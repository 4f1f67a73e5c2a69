/*
 * Flattens an AlbumStore and its album's fields into a view model for one game, with fixed details
 * in final fields and lock and download state in private mutable flags. The constructor reads all
 * values once. Download state moves through setDownloadProgress, which marks a download as
 * running, and setDownloaded, which ends it.
 */
package it.alvovan.market.entities;

import com.alvovan.lib.server.entities.AlbumFields;
import com.alvovan.lib.server.entities.AlbumStore;

public class GameItem {
    public final long albumPk;
    public final long albumStorePk;

    public final String name;
    public final String collectionUrl;
    public final String previewUrl;
    public final AgeGroup ageGroup;
    public final String ageGroupText;
    public final boolean isFree;

    public final String fullNameAuthor;
    public final String lang;

    private boolean isLocked;
    private boolean isDownloaded;
    private boolean isDownloadInProgress;
    private float downloadProgress;

    public GameItem(AlbumStore albumStore, String collectionUrl, boolean isDownloaded, boolean isLocked) {
        final AlbumFields fields = albumStore.getAlbum().getFields();

        this.albumPk = albumStore.getAlbum().getPk();
        this.albumStorePk = albumStore.getPk();

        this.name = fields.getName();

        this.collectionUrl = collectionUrl;

        this.previewUrl = fields.getCoverImage();

        this.ageGroup = ageGroupFromString(fields.getAgeGroupText());
        this.ageGroupText = fields.getAgeGroupText();

        this.isFree = albumStore.isFree();

        // Joins first and last name with one space, so "First" and "Last" give "First Last"; a
        // null part prints as "null".
        this.fullNameAuthor = String.format("%s %s", fields.getUser().getFirstName(), fields.getUser().getLastName());

        this.lang = fields.getLanguageLocale();

        this.isLocked = isLocked;

        this.isDownloaded = isDownloaded;

        this.isDownloadInProgress = false;
        this.downloadProgress = 0f;
    }

    /**
     * Maps only the exact texts "1+", "3+", "5+" and "7+"; any other text falls back to SEVEN, and
     * a null text throws NullPointerException since equals is called on it.
     */
    private static AgeGroup ageGroupFromString(String ageGroupText) {
        if (ageGroupText.equals("1+")) {
            return AgeGroup.ONE;

        } else if (ageGroupText.equals("3+")) {
            return AgeGroup.THREE;

        } else if (ageGroupText.equals("5+")) {
            return AgeGroup.FIVE;

        } else if (ageGroupText.equals("7+")) {
            return AgeGroup.SEVEN;
        }

        return AgeGroup.SEVEN;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public void setLocked(boolean locked) {
        isLocked = locked;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    /**
     * Setting either value also clears the in-progress flag, so a later progress update has to
     * start it again.
     */
    public void setDownloaded(boolean downloaded) {
        isDownloaded = downloaded;
        isDownloadInProgress = false;
    }

    public boolean isDownloadInProgress() {
        return isDownloadInProgress;
    }

    public float getDownloadProgress() {
        return downloadProgress;
    }

    /**
     * Any progress call, even with 0, flags the download as running until setDownloaded is called;
     * the value is stored unchecked.
     */
    public void setDownloadProgress(float downloadProgress) {
        isDownloadInProgress = true;

        this.downloadProgress = downloadProgress;
    }


    enum AgeGroup {
        ONE,
        THREE,
        FIVE,
        SEVEN;
    }
}
