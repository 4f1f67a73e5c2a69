/*
 * Maps registration methods to integer ids and string resources, with a companion SparseArray for
 * lookup by id and labels read through the application context.
 */
package com.alvovan.lib.enums

import android.util.SparseArray

import com.alvovan.lib.application.AlvoVanApplication
import com.alvovan.lib.common.R

/**
 * Registration  type
 */
enum class RegistrationType(val id: Int, val resId: Int) {

    Facebook(1, R.string.value_facebook),
    Google(2, R.string.value_google),
    Email(3, R.string.value_email),
    QR(4, R.string.value_qr);

    companion object {
        private val LOOKUP_MAP = SparseArray<RegistrationType>()

        init {
            for (type in RegistrationType.values()) {
                LOOKUP_MAP.put(type.id, type)
            }
        }

        /**
         * Unknown ids fall back to Email, so get(0) returns Email rather than null.
         */
        operator fun get(id: Int): RegistrationType {
            return LOOKUP_MAP.get(id) ?: Email //return Email if nothing found
        }

        fun getLabel(type: RegistrationType): String {
            return AlvoVanApplication.getAppContext().resources.getString(type.resId)
        }
    }

}
