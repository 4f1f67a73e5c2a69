/*
 * Ties skip reasons to integer ids and label resources. The companion indexes them by skipReasonId
 * in a SparseArray, so both get and getLabel work from raw ids.
 */
package com.alvovan.lib.enums

import android.util.SparseArray

import com.alvovan.lib.application.AlvoVanApplication
import com.alvovan.lib.common.R

enum class SkipReason(val skipReasonId: Int, val resId : Int) {
    TOO_HARD(1, R.string.too_hard),
    TOO_EASY(2, R.string.too_easy),
    BORING(3, R.string.boring),
    POOR_QUALITY(4, R.string.poor_quality),
    TOO_LONG(5, R.string.too_long),
    OTHER(6, R.string.other),
    NOT_SELECTED(7, R.string.not_selected),
    NEXT(8, R.string.next);

    companion object {

        private val LOOKUP_MAP = SparseArray<SkipReason>()

        init {
            for (reason in SkipReason.values()) {
                LOOKUP_MAP.put(reason.skipReasonId, reason)
            }
        }

        /**
         * Ids outside 1 to 8 return NOT_SELECTED.
         */
        operator fun get(id: Int): SkipReason {
            return LOOKUP_MAP.get(id) ?: NOT_SELECTED //return 'not selected' skip reason if nothing found
        }


        /**
         * Unlike get, no fallback reason applies: an unknown id such as 9 gives an empty string
         * instead of the NOT_SELECTED label.
         */
        fun getLabel(id: Int) : String {
            val instance = AlvoVanApplication.getAppContext()
            return LOOKUP_MAP.get(id)?.let {
                instance.resources.getString(it.resId)
            }?: ""
        }
    }



}
