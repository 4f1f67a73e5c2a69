/*
 * Forwards the app's analytics events and properties to Facebook App Events. On construction it
 * subscribes to the event and property streams of the shared analytics object. Each event is
 * filtered and turned into a name plus a Bundle of string values, then routed: identify sets the
 * user ID, logout clears it and blanks stored properties, and anything else is logged. Each
 * property is sent as a Facebook user property.
 */
package com.alvovan.lib.managers

import android.app.Application
import android.os.Bundle
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.alvovan.lib.R
import com.alvovan.lib.application.AlvoVanApplication
import com.alvovan.lib.player.PropertiesDatabase
import io.reactivex.rxkotlin.subscribeBy
import kotlin.concurrent.thread

class FacebookTracker {
    private val analytics: AlvoVanAnalytics = AlvoVanApplication.getAnalytics()
    /**
     * The SDK is initialized before newLogger is called. activateApp casts the app context to
     * Application, so any other context type throws ClassCastException.
     */
    private val facebookLogger = AlvoVanApplication.getAppContext().let { ctx ->
        FacebookSdk.sdkInitialize(ctx)
        AppEventsLogger.newLogger(ctx).also {
            AppEventsLogger.activateApp(ctx as Application)
        }
    }

    /**
     * Field initializers run first, so the logger is built before any subscription can deliver an
     * item.
     */
    init {
        if (isInterestedInEvents())
            subscribeToEvents()
        if (isInterestedInProperties())
            subscribeToProperties()
    }

    private fun isInterestedInEvents() = true

    private fun logEvent() {}

    private fun subscribeToEvents() {
        // Completion and errors are ignored, but after onError the stream stops delivering, so
        // later events never reach Facebook.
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

    private fun handleEvent(event: FacebookEvent) {
        when (event.name) {
            AlvoVanApplication.getStr(R.string.event_identify) -> {
                // An identify event must carry the user pk param, or the !! throws inside onNext.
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
    }

    /**
     * Drops OnDestroy and Alias events and passes every other Event.
     */
    private fun acceptEvent(event: Event) = when (event) {
        is Events.OnDestroy -> false
        is Events.Alias -> false
        else -> true
    }

    private fun transform(event: Event) = FacebookEvent(
            event.name, Bundle().apply {
        // Each value goes through toString, so {count=3} becomes count="3" and a null value
        // becomes the text "null".
        event.params.keys
                .forEach { key ->
                    putString(key, event.params[key].toString())
                }
    }
    )

    private fun postEvent(event: FacebookEvent) =
            facebookLogger.logEvent(event.name, event.bundle)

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

    private fun transform(property: Property) = FacebookProperty(
            property.key,
            property.value?.toString() ?: ""
    )

    /**
     * Each property is sent alone as a one-entry bundle, e.g. key "plan" with value 2 becomes
     * {"plan": "2"}.
     */
    private fun postProperty(property: FacebookProperty) =
            Bundle().apply {
                putString(property.key, property.value)
            }.let {
                AppEventsLogger.updateUserProperties(it, null)
            }

    private fun identify(userPk: String) {
        AppEventsLogger.setUserID(userPk)
    }

    /**
     * The user ID is cleared at once. The database read and the per-property updates run on a new
     * thread, off the caller's thread.
     */
    private fun logout() {
        AppEventsLogger.clearUserID()
        // Clear every stored user property on a background thread
        thread(start = true) {
            val db = PropertiesDatabase.getInstance()
            val list = db.propertiesDao().get()
            list.forEach {
                val bundle = Bundle()
                // Keys go through the same transform as postProperty, so each cleared key matches
                // the one that was set, and its value is null.
                bundle.putString(transform(it).key, null)
                AppEventsLogger.updateUserProperties(bundle, null)
            }
        }
    }

    private class FacebookEvent(val name: String, val bundle: Bundle)
    private class FacebookProperty(val key: String, val value: String)
}
