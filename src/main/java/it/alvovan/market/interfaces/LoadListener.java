/*
 * Callback that receives a list of loaded model entries.
 */
package it.alvovan.market.interfaces;

import com.alvovan.lib.server.entities.ModelBase;

import java.util.List;

public interface LoadListener {
    void onLoad(List<ModelBase> entries);
}
