/*
 * Pairs game end reasons with integer ids and label resources, indexed by id in a SparseArray.
 */
package com.alvovan.lib.enums

import android.util.SparseArray

import com.alvovan.lib.application.AlvoVanApplication
import com.alvovan.lib.common.R

enum class GameEndReason constructor(val id: Int, val resId: Int) {

    Offer(1, R.string.value_offer),
    Skipped(2, R.string.value_skipped),
    Completed(3, R.string.value_completed),
    Exit(4, R.string.value_exit_game),
    AppTerminated(4, R.string.value_app_terminated),
    EndScreenX(4, R.string.value_end_screen_x);

    companion object {
        private val LOOKUP_MAP = SparseArray<GameEndReason>()

        /**
         * values() runs in declaration order, and Exit, AppTerminated and EndScreenX share id 4.
         * Each later put replaces the earlier one, so get(4) returns EndScreenX.
         */
        init {
            for (reason in GameEndReason.values()) {
                LOOKUP_MAP.put(reason.id, reason)
            }
        }

        /**
         * Ids missing from the map, such as 7, give Exit.
         */
        operator fun get(id: Int): GameEndReason {
            return LOOKUP_MAP.get(id) ?: Exit
        }

        fun getLabel(type: GameEndReason): String {
            return AlvoVanApplication.getAppContext().resources.getString(type.resId)
        }
    }

}
