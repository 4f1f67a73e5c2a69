package com.alvovan.lib.player;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

/**
 * The progress of one game, by store pk: one percentage (0-100) per page.
 */
@Entity
public class ProgressEntity {
    @PrimaryKey
    @NonNull
    public String storePk;

    public int[] progress;

    public ProgressEntity() {
    }

    @Ignore
    public ProgressEntity(@NonNull String storePk, int[] progress) {
        this.storePk = storePk;
        this.progress = progress;
    }
}
