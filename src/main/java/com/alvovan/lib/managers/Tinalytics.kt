/*
 * Static facade that forwards each call to the application's analytics instance; @JvmStatic lets
 * Java call Tinalytics.track(event) directly.
 */
package com.alvovan.lib.managers

import com.alvovan.lib.application.AlvoVanApplication

object Tinalytics {
    @JvmStatic fun track(event: Event) {
        AlvoVanApplication.getAnalytics().track(event)
    }

    @JvmStatic fun prop(property: Property) {
        AlvoVanApplication.getAnalytics().setProperty(property)
    }

    @JvmStatic fun logout() {
        AlvoVanApplication.getAnalytics().logout()
    }

    @JvmStatic fun alias(userPk: String) {
        AlvoVanApplication.getAnalytics().alias(userPk)
    }

    @JvmStatic fun identify() {
        AlvoVanApplication.getAnalytics().identify()
    }
}
