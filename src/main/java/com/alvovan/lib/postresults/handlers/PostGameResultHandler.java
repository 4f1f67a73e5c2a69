/*
 * Keeps a persisted queue of game-result reports that were not posted, stored as one list in
 * ComplexPreferences, and retries them. newInstance creates the shared instance on its first call
 * and loads the stored list, so preferences passed on later calls are ignored. putResult adds a
 * report unless one with the same "date" value inside its "report" JSON is already queued.
 * postOfflineResults resends each queued report and removes it once the server accepts it. Each
 * change to the list is written back to storage at once.
 */
package com.alvovan.lib.postresults.handlers;

import android.support.annotation.NonNull;
import android.util.Log;

import br.com.kots.mob.complex.preferences.ComplexPreferences;

import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.server.common.ServerError;
import com.alvovan.lib.server.listeners.RequestListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class PostGameResultHandler {
	
	private static final String TAG = PostGameResultHandler.class.getSimpleName();
	private static final String RESULTS_LIST = "results_list"; 
	
	private static volatile PostGameResultHandler msPostGameResultHandler;
	private static ComplexPreferences msComplexPreferences;
	
	private static ArrayList<ReportEntity> notPostedResultsList;

	private PostGameResultHandler() {
	}
	
	public static PostGameResultHandler newInstance(@NonNull ComplexPreferences complexPreferences) {
		
		if (complexPreferences == null) {
			throw new IllegalArgumentException("complexPreferences can't be null");
		}
		
		if (msPostGameResultHandler == null) {
			msPostGameResultHandler = new PostGameResultHandler();
			msComplexPreferences = complexPreferences;
			// A missing key gives null, replaced by an empty list below.
			notPostedResultsList = (ArrayList<ReportEntity>) msComplexPreferences.getObject(RESULTS_LIST, new TypeToken<ArrayList<ReportEntity>>() {
			}.getType());
			//if there is no results list, we need to create it
			if (notPostedResultsList == null) {
				notPostedResultsList = new ArrayList<>();
			}
		}
		return msPostGameResultHandler;
	}

	/**
	 * putObject and commit rewrite the whole stored list each time.
	 */
	private void saveNotPostedResultsList() {
		// if complex preference not initialized, do nothing
		if (msComplexPreferences == null) {
			return;
		}
		// save results list
		msComplexPreferences.putObject(RESULTS_LIST, notPostedResultsList);
		msComplexPreferences.commit();
	}
	
	/**
	 * Entries are matched by report date, not by equals; a report whose JSON cannot be parsed is
	 * logged and left in the list.
	 */
	private void removePostedResultEntity(ReportEntity reportEntity) {
		for (int i = 0; i < notPostedResultsList.size(); i++) {
			ReportEntity re = notPostedResultsList.get(i);
			try {
				if (getReportDateString(reportEntity).equals(getReportDateString(re))) {
					notPostedResultsList.remove(i);
					saveNotPostedResultsList();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads mData["report"] as JSON and returns its "date"; throws when the entry is missing, not
	 * JSON or has no date.
	 */
	private String getReportDateString(ReportEntity reportEntity) throws Exception {
		JSONObject json = new JSONObject(reportEntity.mData.get("report"));
		return json.getString("date");
	}
	
	private boolean containsReportWithDate(ReportEntity reportEntity) throws Exception {
		for (ReportEntity re :notPostedResultsList) {
			if (getReportDateString(reportEntity).equals(getReportDateString(re))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A report whose date is already queued is only logged, and a report that cannot be parsed is
	 * not queued at all.
	 */
	public void putResult(final ReportEntity reportEntity) {
		try {
			if (!containsReportWithDate(reportEntity)) {
				notPostedResultsList.add(reportEntity);
				saveNotPostedResultsList();
			} else {
				Log.e(TAG, "containsReportWithDate");
			}
		} catch (Exception e) {
			Log.e(TAG, "putResult JSONException", e);
		}
	}
	
	/**
	 * The requests are only started here; successful ones are removed in their callbacks, and
	 * failed ones stay queued for the next call.
	 */
	public void postOfflineResults() {
		for (final ReportEntity result : notPostedResultsList) {
			Log.i(TAG, "Trying to post offline game score results to server: " + result.mData.get("report"));
			RequestsManager.getInstance().PostGameResults(result.mUrl, result.mData, TAG, new RequestListener() {

				@Override
				public void onRequestSucceed(Object o) {
					Log.i(TAG, "Post offline score results to server");
					removePostedResultEntity(result);
				}

				@Override
				public void onError(ServerError error) {
					Log.e(TAG, "Post offline score results failed: " + error.getMessage());
				}
			});
		}
	}
	public class ReportEntity {
		@Expose
		private String mUrl;
		@Expose
		private HashMap<String, String> mData;
		
		public ReportEntity(String url, HashMap<String, String> data) {
			mUrl = url;
			mData = data;
		}
		/**
		 * Two entities are equal only when both have a non-null "report" entry with the same text;
		 * the URL is not compared.
		 */
		@Override
		public boolean equals(Object o) {
		    if (o == this) {
		        return true;
		    }
		    if (o == null) {
		        return false;
		    }
		    if (!(o instanceof ReportEntity)) {
		        return false;
		    }

		    ReportEntity other = (ReportEntity)o;
		    String otherReportStr = null;
		    String curReportStr = null;
		    if (mData != null) {
		    	curReportStr = mData.get("report");
		    }
		    if (other.mData != null) {
		    	otherReportStr = other.mData.get("report");
		    }
		    if (otherReportStr == null || curReportStr == null) {
		    	return false;
		    }
		    if (!otherReportStr.equals(curReportStr)) {
		        return false;
		    } else {
		        return true;
		    }
		}

		@Override
		public int hashCode() {
		    return this.mUrl.hashCode() * this.mData.hashCode();
		}
	}
}
