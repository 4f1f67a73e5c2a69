/*
 * Holds a collection's fixed url, title, id and type, plus a list of items that starts empty.
 */
package it.alvovan.market.entities;

import com.alvovan.lib.server.entities.ModelBase;

import java.util.ArrayList;
import java.util.List;

public class GameCollection {

    public final String url;
    public final String title;
    public final int id;
    public final String type;

    public List<ModelBase> gameItems = new ArrayList<>();

    public GameCollection(String url, String title, int id, String type) {
        this.url = url;
        this.title = title;
        this.id = id;
        this.type = type;
    }

    /**
     * Stores the given list reference as is; null is accepted and replaces the empty default.
     */
    public void setGameItems(List<ModelBase> gameItems) {
        this.gameItems = gameItems;
    }
}
