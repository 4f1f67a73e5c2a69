/*
 * Mirrors the app's analytics events and properties into Firebase Analytics. On construction it
 * subscribes to the shared event and property streams, filters each item, converts it and sends
 * it. Keys, values and event names pass through fix to match Firebase's character rules, and the
 * super-user id key is renamed to the user pk key. Identify and logout events set or clear the
 * Firebase user ID, logout also nulls every stored property on a background thread, and other
 * events are logged with their bundle.
 */
package com.alvovan.lib.managers

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.alvovan.lib.R
import com.alvovan.lib.application.AlvoVanApplication
import com.alvovan.lib.player.PropertiesDatabase
import io.reactivex.rxkotlin.subscribeBy
import kotlin.concurrent.thread
import org.json.JSONException

class FirebaseTracker {
    private val analytics: AlvoVanAnalytics = AlvoVanApplication.getAnalytics()
    private val firebaseAnalytics: FirebaseAnalytics =
            FirebaseAnalytics.getInstance(AlvoVanApplication.getAppContext())

    init {
        if (isInterestedInEvents())
            subscribeToEvents()
        if (isInterestedInProperties())
            subscribeToProperties()
    }

    private fun isInterestedInEvents() = true

    private fun logEvent() {}

    private fun subscribeToEvents() {
        analytics.eventStream
                .filter { acceptEvent(it) }
                .doOnNext { logEvent() }
                .map { transform(it) }
                .subscribeBy(
                        onNext = { handleEvent(it) },
                        onComplete = {},
                        onError = {}
                )
    }

    @Suppress("SwallowedException")
    private fun handleEvent(event: FirebaseEvent) {
        try {
            when (event.name) {
                AlvoVanApplication.getStr(R.string.event_identify) -> {
                    // Bundle keys and values were already passed through fix, so a super-user id
                    // param is found under the user pk key, and an id such as "ab-12" arrives as
                    // "ab_12".
                    val userId: String = event.bundle.getString(AlvoVanApplication.getStr(R.string.id_user_pk))!!
                    identify(userId)
                }
                AlvoVanApplication.getStr(R.string.event_logout) -> {
                    logout()
                }
                else -> {
                    postEvent(event)
                }
            }
        } catch (e: JSONException) {
        }
    }

    private fun acceptEvent(event: Event) = when (event) {
        is Events.OnDestroy -> false
        is Events.Alias -> false
        else -> true
    }

    private fun transform(event: Event) = FirebaseEvent(
            event.name, Bundle().apply {
        event.params.keys
                .forEach { key ->
                    putString(fix(key), event.params[key]?.toString()?.let { fix(it) } ?: "")
                }
    }
    )

    /**
     * The name is sanitized only here, so handleEvent matches identify and logout against the raw
     * name.
     */
    private fun postEvent(event: FirebaseEvent) =
            firebaseAnalytics.logEvent(fix(event.name), event.bundle)

    private fun isInterestedInProperties() = true

    private fun logProperty() {}

    private fun subscribeToProperties() {
        analytics.propertyStream
                .filter { acceptProperty() }
                .doOnNext { logProperty() }
                .map { transform(it) }
                .subscribeBy(
                        onNext = { postProperty(it) },
                        onComplete = {},
                        onError = {}
                )
    }

    private fun acceptProperty() = true

    private fun transform(property: Property) = FirebaseProperty(
            fix(property.key),
            property.value?.toString()?.let { fix(it) } ?: ""
    )

    private fun postProperty(property: FirebaseProperty) =
            firebaseAnalytics.setUserProperty(
                    property.key, property.value.toString()
            )

    // Firebase names allow only letters, digits and underscores, and must not start with an underscore
    private fun fix(key: String): String {
        val regex = Regex("[^A-Za-z0-9_]")
        // This exact match is checked before sanitizing, so the super-user id key maps to the user
        // pk string as it is.
        if (key == AlvoVanApplication.getStr(R.string.super_user_id)) {
            return AlvoVanApplication.getStr(R.string.id_user_pk)
        }
        // Example: "-user.name" becomes "_user_name", and trimming the leading underscore gives
        // "user_name".
        return regex.replace(key, "_").trimStart('_')
    }

    private fun identify(userPk: String) {
        firebaseAnalytics.setUserId(userPk)
    }

    private fun logout() {
        // The property clear reuses transform, so it nulls the same sanitized keys that
        // postProperty set. The database read runs on a new thread.
        firebaseAnalytics.setUserId(null)
        // Clear every stored user property on a background thread
        thread(start = true) {
            val db = PropertiesDatabase.getInstance()
            val list = db.propertiesDao().get()
            list.forEach {
                firebaseAnalytics.setUserProperty(transform(it).key, null)
            }
        }
    }

    /**
     * Nested holders that carry converted items from transform to the posting methods.
     */
    private class FirebaseEvent(val name: String, val bundle: Bundle)
    private class FirebaseProperty(val key: String, val value: Any)
}
