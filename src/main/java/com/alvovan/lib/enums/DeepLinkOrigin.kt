/*
 * Maps deep link origins to integer ids and string resources, with companion lookups by id and a
 * localized label.
 */
package com.alvovan.lib.enums

import android.util.SparseArray

import com.alvovan.lib.application.AlvoVanApplication
import com.alvovan.lib.common.R

/**
 * Deep link origin
 */
enum class DeepLinkOrigin(val id: Int, val resId: Int) {
    PushNotification(1, R.string.value_push_notification), Email(2, R.string.value_email), InAppPush(3, R.string.in_app_push);

    companion object {
        private val LOOKUP_MAP = SparseArray<DeepLinkOrigin>()

        init {
            for (origin in DeepLinkOrigin.values()) {
                LOOKUP_MAP.put(origin.id, origin)
            }
        }

        /**
         * Unknown ids fall back to PushNotification, so get(9) yields PushNotification, not null
         * or an exception.
         */
        operator fun get(id: Int): DeepLinkOrigin {
            return LOOKUP_MAP.get(id) ?: PushNotification //return PushNotification if nothing found
        }

        /**
         * Resolves the resource through the application context on each call.
         */
        fun getLabel(type: DeepLinkOrigin): String {
            return AlvoVanApplication.getAppContext().resources.getString(type.resId)
        }
    }

}
