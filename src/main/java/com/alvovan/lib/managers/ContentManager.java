/*
 * Keeps shared content state for the app: a cached sticker pack list, the index of the selected
 * pack and a map of game colors keyed by string. init creates the single instance on its first
 * call, and getInstance returns null until then. The cache is filled only through
 * setStickerPackList.
 */
package com.alvovan.lib.managers;

import android.content.Context;

import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.common.GameColors;
import com.alvovan.lib.server.entities.StickerPack;
import com.alvovan.lib.server.listeners.RequestListener;

import java.util.ArrayList;
import java.util.HashMap;

public class ContentManager {

    private static ContentManager msInstance;

    private ArrayList<StickerPack> mStickerPackList;
    /**
     * Starts at -1, which getSelectedStickerPack returns until setSelectedStickerPack is called.
     */
    private int mSelectedStickerPack = -1;
    private HashMap<String, GameColors> mGameColorsHashMap = new HashMap<>();

    public static ContentManager init() {


        if (msInstance == null) {

            msInstance = new ContentManager();
        }

        return msInstance;
    }

    private ContentManager(){

    }

    public static ContentManager getInstance(){

        return msInstance;
    }

    public void setStickerPackList(ArrayList<StickerPack> stickerPackList) {
        // Keeps the caller's list reference rather than a copy, so later changes to that list show
        // in the cache.
        mStickerPackList = stickerPackList;
    }

    public void getStickerPackList(RequestListener requestListener) {

        // A null or empty cache counts as missing, so the request goes to RequestsManager and the
        // same listener receives its answer.
        if(mStickerPackList != null && mStickerPackList.size() > 0){
            requestListener.onRequestSucceed(mStickerPackList);
        }
        else{
            RequestsManager.getInstance().getStickersPackRequest(requestListener);
        }
    }


    public int getSelectedStickerPack() {
        return mSelectedStickerPack;
    }

    public void setSelectedStickerPack(int selectedStickerPack) {
        mSelectedStickerPack = selectedStickerPack;
    }

    public HashMap<String, GameColors> getGameColorsHashMap(){
        // Returns the live map, so any caller's changes alter the shared state.
        return mGameColorsHashMap;
    }

    public Context getContext(){
        return AlvoVanApplication.getAppContext();
    }
}
