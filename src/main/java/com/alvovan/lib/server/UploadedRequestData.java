/*
 * Carries one game upload from request to outcome. The constructor copies name, origin id, doc
 * version, unique id, cover type and content string from the game; the remaining fields are filled
 * in by the caller before getRequestParams turns them into string form parameters. failed,
 * canceled and done record the outcome on the same object and return it, so they can end a chain
 * or a return statement.
 */
package com.alvovan.lib.server;

import com.google.gson.Gson;
import com.alvovan.lib.repository.model.mutable.MutableGame;

import java.util.ArrayList;
import java.util.HashMap;

public class UploadedRequestData {
    public MutableGame game;

    public String failReason;
    public boolean result;

	public String title;
	public String description;
	public String uniqueId;
	public String originId;
	public String gameContent;
	public Integer langId;
	public Integer ageId;
	public Integer catId;
	public Integer pblic;
	public Integer editable;
	public Integer retina;
	public Double playerVersion;
	public Integer coverType;
	public String gamePath;
	public ArrayList<String> previewsPathes = new ArrayList<>();
	public String albumDirectory;
	public String coverImagePath;
    public String shareImagePath;
	public UploadResponse submitResponse;


    public UploadedRequestData(MutableGame game) {
        this.game = game;
        title = game.getName();
        originId = game.getAlbum().getOriginID();
        playerVersion = game.getAlbum().getDocVersion();
        uniqueId = game.getAlbum().getUniqueId();
        coverType = game.getCoverType();
        setGameContentStringFromGame(game);
    }

    /**
     * Marks the upload failed with a reason and returns this, so a caller can return the object
     * directly; canceled reuses it with the reason "Canceled".
     */
    public UploadedRequestData failed(String failReason) {
        this.failReason = failReason;
        result = false;
        return this;
    }

    public UploadedRequestData canceled() {
        return failed("Canceled");
    }

    public UploadedRequestData done() {
        result = true;
        return this;
    }

    private void setGameContentStringFromGame(MutableGame game) {
        gameContent = game.getContentString();
    }

    /**
     * langId, ageId, catId, pblic, editable, playerVersion and coverType are turned into text with
     * toString, so each must be set before this is called. retina is always sent as "1" whatever
     * the field holds, and the previews list is sent as a JSON array, e.g. ["a.png","b.png"].
     */
    public HashMap<String, String> getRequestParams() {
        HashMap<String, String> requestParams = new HashMap<>();

        requestParams.put("title", title);
        requestParams.put("description", description);
        requestParams.put("uniqueId", uniqueId);
        requestParams.put("originId", originId);
        requestParams.put("gameContent", gameContent);
        requestParams.put("langId", langId.toString());
        requestParams.put("ageId", ageId.toString());
        requestParams.put("catId", catId.toString());
        requestParams.put("public", pblic.toString());
        requestParams.put("editable", editable.toString());
        requestParams.put("retina", "1");
	    requestParams.put("playerVersion", playerVersion.toString());
        requestParams.put("coverTypeId", coverType.toString());

        requestParams.put("previewsPath", new Gson().toJson(previewsPathes));
        requestParams.put("albumDirectory", albumDirectory);
        requestParams.put("coverImagePath", coverImagePath);
        requestParams.put("shareImagePath", shareImagePath);
        requestParams.put("gamePath", gamePath);

        return requestParams;
    }
}
