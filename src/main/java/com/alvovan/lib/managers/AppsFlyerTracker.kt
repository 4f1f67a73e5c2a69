/*
 * Forwards events from the application's analytics stream to the AppsFlyer SDK. Construction
 * initialises the SDK with the dev key, starts tracking, then subscribes to events; the property
 * subscription is switched off. Each accepted event gets its keys and values cleaned into a new
 * Event and is posted, except identify and logout events, which go to local handlers.
 */
package com.alvovan.lib.managers

import android.app.Application
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.alvovan.lib.R
import com.alvovan.lib.application.AlvoVanApplication
import io.reactivex.rxkotlin.subscribeBy
import kotlin.concurrent.thread

class AppsFlyerTracker
{
	class AppsFlyerProperty( val key:String, val value:String)

	private val analytics=AlvoVanApplication.getAnalytics()

	init
	{
		val ctx=AlvoVanApplication.getAppContext();

		AppsFlyerLib.getInstance().init(AlvoVanApplication.getStr(R.string.appsflyer_dev_key),object : AppsFlyerConversionListener
				{
					override fun onAppOpenAttribution(map: MutableMap<String, String>)
					{}

					override fun onAttributionFailure(s: String)
					{}

					override fun onInstallConversionDataLoaded(map: MutableMap<String, String>)
					{}

					override fun onInstallConversionFailure(s: String)
					{}
				},ctx);

		AppsFlyerLib.getInstance().startTracking(AlvoVanApplication.getApplicationInstance() as Application);
		if (isInterestedInEvents())
			subscribeToEvents();
		if (isInterestedInProperties())
			subscribeToProperties();
	}

	private fun isInterestedInEvents()=true
	private fun isInterestedInProperties()=false

	private fun subscribeToEvents()
	{
		// Events are filtered, then transformed, then routed by name; transform keeps the name, so
		// the name checks below compare against the original event name.
		analytics.eventStream
				.filter { acceptEvent(it) }
				.doOnNext { logEvent(); }
				.map { it.transform() }
				.subscribeBy(
						onError = {},
						onComplete = {},
						onNext = {
							if (AlvoVanApplication.getStr(R.string.event_identify)==it.name)
								identify()
							else if (AlvoVanApplication.getStr(R.string.event_logout)==it.name)
								logout()
							else
								it.post()
						})
	}

	private fun subscribeToProperties()
	{
		analytics.propertyStream
				.filter { acceptProperty()}
				.doOnNext { logProperty() }
				.map { it.transform() }
				.subscribeBy(	onError = {},
								onComplete = {},
								onNext = {})
	}

	private fun identify() {}
	private fun logout()
	{
		thread()
		{
		}
	}

	private fun logEvent() { }

	private fun logProperty() { }
	private fun acceptProperty()=true

	// OnDestroy and Alias events are dropped here and never reach AppsFlyer.
	private fun acceptEvent(e:Event):Boolean
	{
		if (e is Events.OnDestroy)
			return false;

		if (e is Events.Alias)
			return false;

		return true;
	}

	// Builds a new Event with the same name whose keys and stringified values all pass through
	// fix, so key "user-id" becomes "user_id"; keys that fix to the same string keep only one
	// entry.
	private fun Event.transform():Event
	{
		val map=HashMap<String,Any>();
		val keySet=params.keys;

		for(k in keySet)
		{
			map[k.fix()]=params[k].toString().fix();
		}
		return Event(name,map);
	}

	private fun Property.transform():AppsFlyerProperty
	{
		return AppsFlyerProperty(key,value?.toString() ?: "");
	}

	private fun Event.post()
	{
		AppsFlyerLib.getInstance().trackEvent(AlvoVanApplication.getAppContext(),name,params);
	}

	// The super user id key becomes the user pk key; any other string has each character outside
	// letters, digits and underscore replaced by underscore, then leading underscores removed, so
	// "$name" becomes "name".
	private fun String.fix():String {
		val replaceRegex = "[^A-Za-z0-9_]".toRegex()
		// Replace the super user id key with the user pk key
		if (this == AlvoVanApplication.getStr(R.string.super_user_id))
		{
			return AlvoVanApplication.getStr(R.string.id_user_pk);
		}
		return replaceRegex.replace(this, "_").trimStart('_');
	}
}
