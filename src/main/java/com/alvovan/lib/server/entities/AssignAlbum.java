/*
 * Holds one album assignment record parsed by Gson from server JSON: who it is assigned to and by
 * whom, its group, deadline, score and handed-in state, plus the AlbumStore it refers to. Each
 * field maps to the JSON key in its @SerializedName and has a plain getter and setter with no
 * validation.
 */
package com.alvovan.lib.server.entities;

import com.google.gson.annotations.SerializedName;

public class AssignAlbum extends ModelBase {

    @SerializedName("assign_to")
    private String assignTo;
    @SerializedName("modelName")
    private String modelName;
    @SerializedName("author")
    private Profile author;
    @SerializedName("albumStore")
    private AlbumStore albumStore;
    @SerializedName("assigned_group")
    private String assignedGroup;
    @SerializedName("assigner")
    private String assigner;
    /**
     * The deadline stays as the raw JSON string, and nothing here parses it as a date, so callers
     * must parse it themselves.
     */
    @SerializedName("deadline")
    private String deadline;
    @SerializedName("pk")
    private int pk;
    /**
     * The JSON key is "handed" while the field and its accessors say handled. Gson matches on the
     * annotation value, so that value must keep matching the server key even if the field is
     * renamed.
     */
    @SerializedName("handed")
    private boolean handled;
    @SerializedName("score")
    private int score;

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getAssigner() {
        return assigner;
    }

    public void setAssigner(String assigner) {
        this.assigner = assigner;
    }

    public boolean isHandled() {
        return handled;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public AlbumStore getAlbumStore() {
        return albumStore;
    }

    public void setAlbumStore(AlbumStore albumStore) {
        this.albumStore = albumStore;
    }

    public String getDeadline() {
        return deadline;
    }

    public void setDeadline(String deadline) {
        this.deadline = deadline;
    }

    public int getPk() {
        return pk;
    }

    public void setPk(int pk) {
        this.pk = pk;
    }

    public String getAssignedGroup() {
        return assignedGroup;
    }

    public void setAssignedGroup(String assignedGroup) {
        this.assignedGroup = assignedGroup;
    }

    public String getAssignTo() {
        return assignTo;
    }

    public void setAssignTo(String assignTo) {
        this.assignTo = assignTo;
    }
}
