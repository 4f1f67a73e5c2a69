/*
 * Shelf entry backed either by a Game or by a fixed name, drawable resource id and action string.
 * When a game is set, the name, image and action come from it, and only game-backed items report
 * that they may move.
 */
package com.alvovan.lib.shelf;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.alvovan.lib.repository.model.Game;

public class Item {
	private String name;
    private int drawable;
    private String action;
	private Game game;
	
	public String getName() {
        if (game != null) {
            // A game-backed item takes its name from the game's album and ignores any name given
            // to setName.
            return game.getAlbum().getName();
        }
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public Drawable getDrawable(Resources res) {
        if (game != null) {
            // The cover is wrapped as a new drawable on every call.
            return new BitmapDrawable(res, game.coverImage());
        }
		return res.getDrawable(drawable);
	}	
	
    public Item(String name, int drawable, String action) {
    	this.name = name;
        this.drawable = drawable;
        this.action = action;
    }
    
    /**
     * Game-backed items leave name, drawable and action unset.
     */
    public Item(Game game) {
    	this.game = game;
    }

	public String getAction() {
        if (game != null) {
            return game.getPath();
        }
		return action;
	}

	public boolean shouldMove() {
		return game != null;
	}
    
}
