/*
 * Links download end reasons to integer ids and label resources. The companion's SparseArray is
 * filled once from values() and answers lookups by id.
 */
package com.alvovan.lib.enums

import android.util.SparseArray

import com.alvovan.lib.application.AlvoVanApplication
import com.alvovan.lib.common.R

enum class DownloadEndReason constructor(val id: Int, val resId: Int) {
    Canceled(1, R.string.value_canceled), Completed(2, R.string.value_completed);

    companion object {
        private val LOOKUP_MAP = SparseArray<DownloadEndReason>()

        init {
            for (reason in DownloadEndReason.values()) {
                LOOKUP_MAP.put(reason.id, reason)
            }
        }

        /**
         * Any id other than 1 or 2, such as 0, resolves to Canceled.
         */
        operator fun get(id: Int): DownloadEndReason {
            return LOOKUP_MAP.get(id) ?: Canceled
        }

        fun getLabel(type: DownloadEndReason): String {
            return AlvoVanApplication.getAppContext().resources.getString(type.resId)
        }
    }

}
