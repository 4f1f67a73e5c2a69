/*
 * Enumerates ThumbSource values with integer ids and label resources, looked up by id through a
 * companion SparseArray filled from values().
 */
package com.alvovan.lib.enums

import android.util.SparseArray

import com.alvovan.lib.application.AlvoVanApplication
import com.alvovan.lib.common.R

enum class ThumbSource constructor(val id: Int, val resId: Int) {
    Market(1, R.string.value_market),
    Search(2, R.string.value_search),
    Profile(3, R.string.value_profile),
    GamePreview(4, R.string.value_game_preview),
    LP(5, R.string.value_lp);

    companion object {
        private val LOOKUP_MAP = SparseArray<ThumbSource>()

        init {
            for (type in ThumbSource.values()) {
                LOOKUP_MAP.put(type.id, type)
            }
        }

        /**
         * Any id without an entry, such as 6, falls back to Market.
         */
        operator fun get(id: Int): ThumbSource {
            return LOOKUP_MAP.get(id) ?: Market
        }

        /**
         * The label string is read through the application context on each call.
         */
        fun getLabel(type: ThumbSource): String {
            return AlvoVanApplication.getAppContext().resources.getString(type.resId)
        }
    }




}
