/*
 * Receives analytics events and properties and republishes each on its own RxJava PublishSubject,
 * so subscribers see only what is emitted after they subscribe. Every event goes through track;
 * identify, logout, destroy and alias just build a specific event for it. init is separate from
 * construction and creates the tracker objects kept in the nullable fields.
 */
package com.alvovan.lib.managers

import com.alvovan.lib.R
import com.alvovan.lib.application.AlvoVanApplication

import io.reactivex.subjects.PublishSubject

import kotlin.concurrent.thread

class AlvoVanAnalytics {
    val eventStream: PublishSubject<Event> = PublishSubject.create()
    val propertyStream: PublishSubject<Property> = PublishSubject.create()

    init {
        setProperty(Properties.SessionsCount(SharedPrefManager.getInstance().getInt("sessions_count")))
    }

    fun init() {
        facebookTracker = FacebookTracker()
        firebaseTracker = FirebaseTracker()
        appsflyerTracker = AppsFlyerTracker()
    }

    fun track(event: Event) {
        // Changes the caller's own params map, adding epoch milliseconds under the prop_timestamp
        // resource string before emitting.
        event.params.put(AlvoVanApplication.getStr(R.string.prop_timestamp), System.currentTimeMillis())
        eventStream.onNext(event)
    }

    fun setProperty(property: Property) {
        addPropertyName(property)
        propertyStream.onNext(property)
    }

    private fun addPropertyName(property: Property) {
        // Runs alongside the emission in setProperty, so nothing orders the two.
        thread(start = true) {
            AddPropertyNameTask(property)
        }
    }

    fun identify() {
        if (LoginManager.getInstance().currentAccount != null) {
            val userPK: String = LoginManager.getInstance().currentUserPK
            track(Events.Identify(userPK))
        }
    }

    fun logout() {
        track(Events.Logout())
    }
    fun destroy() {
        track(Events.OnDestroy())
    }

    fun alias(userPk: String) {
        track(Events.Alias(userPk))
    }

    private var facebookTracker: FacebookTracker? = null
    private var firebaseTracker: FirebaseTracker? = null
    private var appsflyerTracker: AppsFlyerTracker? = null
}
