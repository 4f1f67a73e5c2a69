/*
 * Describes annual and monthly subscriptions by id, a display label resource and a purchase
 * substring resource that is matched against SKU strings.
 */
package com.alvovan.lib.enums

import android.util.SparseArray

import com.alvovan.lib.application.AlvoVanApplication
import com.alvovan.lib.common.R

/** States subscription type - months or year */
enum class SubscriptionType(val id: Int, val resId: Int, val purchaseId : Int) {
    Annual(1, R.string.value_year, R.string.value_annual_substring),
    Month(2, R.string.value_month, R.string.value_monthly_substring);

    companion object {

        private val LOOKUP_MAP = SparseArray<SubscriptionType>()

        init {
            for (type in SubscriptionType.values()) {
                LOOKUP_MAP.put(type.id, type)
            }
        }

        /**
         * Unknown ids default to Annual.
         */
        operator fun get(id: Int): SubscriptionType {
            return LOOKUP_MAP.get(id) ?: Annual
        }

        fun getLabel(type: SubscriptionType): String {
            return AlvoVanApplication.getStr(type.resId)
        }

        /**
         * Only the Annual substring is checked. A SKU containing it is Annual, and every other
         * SKU, including one with neither substring, counts as Month.
         */
        fun getFromSku(sku:String): SubscriptionType{
            val yearKey = AlvoVanApplication.getStr(Annual.purchaseId)
            return if(sku.contains(yearKey)) Annual else Month
        }
    }
}
