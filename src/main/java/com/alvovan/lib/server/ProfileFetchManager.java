/*
 * Loads the signed-in user's profile from the server and applies it locally. fetchProfile issues a
 * GET through RequestsManager. On success, processProfileObject parses the JSON, rebuilds or
 * updates the LoginManager account, and replaces the permission list. The listener is then given
 * cached_counters, the unread feed count that processProfileObject stores last. One shared
 * instance is obtained through getInstance.
 */
package com.alvovan.lib.server;

import com.google.gson.Gson;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.repository.model.Account;
import com.alvovan.lib.repository.model.Permission;
import com.alvovan.lib.server.common.ServerError;
import com.alvovan.lib.server.listeners.RequestListener;
import com.alvovan.lib.server.listeners.UpdateProfileListener;
import com.alvovan.lib.utils.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFetchManager {

    /**
     * Unread feed count from the last fully parsed profile; it stays 0 until a parse completes.
     */
    private int cached_counters;

    /**
     * Wall-clock millis of the latest fetchProfile call; clearCache sets it back to 0.
     */
    private long last_profile_access;

    /**
     * The holder class is initialised by the JVM on first access, so a single instance is created.
     */
    public static synchronized ProfileFetchManager getInstance() {
        return SingletonHolder.instance;
    }

    public void clearCache() {
        this.last_profile_access = 0;
    }

    public void fetchProfile(String userId, final boolean forceRefillAccount, boolean forceNetwork, final UpdateProfileListener listener) {

        // Milliseconds since the previous call; after clearCache or on the first call this equals
        // the current epoch time.
        long last_load_duration = System.currentTimeMillis() - last_profile_access;
        last_profile_access = System.currentTimeMillis();

        String profileMeApiUrl = ServerApiManager.getProfileMeApiUrl();
        HashMap<String, String> parameters = new HashMap<>();
        // No query parameters are sent; forceNetwork is passed through to the request layer.
        RequestsManager.getInstance().getRequest(profileMeApiUrl, forceNetwork, parameters,null, new RequestListener() {
            @Override
            public void onRequestSucceed(Object responseObject) {
                try {
                    // Parsing runs before onProfileFetched so cached_counters already holds the
                    // new count. If the parse returns early, the previous count is reported.
                    processProfileObject((String) responseObject, forceRefillAccount);
                    if (listener != null)
                        listener.onProfileFetched(cached_counters);
                } catch (JSONException ex) {
                    // Only JSONException becomes a ServerError; the response object is cast to
                    // String before parsing.
                    String message = ex.getMessage();
                    if (listener != null)
                        listener.onErrorOccurred(new ServerError(message));
                }
            }

            @Override
            public void onError(ServerError error) {
                if (listener != null)
                    listener.onErrorOccurred(error);
            }
        });
    }

    /**
     * Parses the profile response and updates the current account and the user's permissions.
     */
    public void processProfileObject(String results, boolean forceRefillAccount) throws JSONException {

        Account account = LoginManager.getInstance().getCurrentAccount();
        // With no current account and no forced refill, it returns without parsing, so the
        // account, permissions and counter stay unchanged.
        if (account == null && !forceRefillAccount) return;
        JSONObject jsonObject = new JSONObject(results);
        JSONObject json_data = jsonObject.getJSONObject(Keys.DATA);

        // Rebuild the account from the response when it has no name yet, on request, or for registered users
        if(account != null && account.getFirst_name().isEmpty() && account.getLast_name().isEmpty()
            || forceRefillAccount || json_data.getBoolean(Keys.REGISTERED)){
            // Turns the whole data object back into text so Gson maps it onto a fresh Account.
            results = jsonObject.getString(Keys.DATA);
            Gson gson = new Gson();
            account = gson.fromJson(results, Account.class);
            LoginManager.getInstance().setCurrentAccount(account);
        }
        try {
            // Missing open_assignments falls back to 0, while most optional fields below keep
            // their old value on failure.
            account.setOpenAssignments(json_data.getInt("open_assignments"));
        } catch (JSONException ex) {
            account.setOpenAssignments(0);
        }
        try {
            account.setPreferredAgeGroup(json_data.getInt("prefered_age_group"));
        } catch (JSONException ex) {
        }
        try {
            account.setPreferredLanguage(json_data.getInt("prefered_language"));
        } catch (JSONException ex) {
        }
        try {
            account.setUserType(json_data.getInt("user_type_id"));
        } catch (JSONException ex) {
            // A missing user_type_id stores -1.
            account.setUserType(-1);
        }
        try {
            account.setFirst_name(json_data.getString("first_name"));
        } catch (JSONException ignored) {
        }
        try {
            account.setLast_name(json_data.getString("last_name"));
        } catch (JSONException ignored) {
        }
        try{
            account.setYear_of_birth(json_data.getInt("birthyear"));
        }catch (JSONException ignored){}

        try{
            account.setDate_of_birth(json_data.getString("date_of_birth"));
        }catch (JSONException ignored){}

		try{
			account.setMarketingConsent(JSONUtil.getBoolean(json_data, Keys.GET_MARKETING_CONSENT));
		}catch (JSONException ignored){}

		try{
			account.setPrivacyPolicyConsent(json_data.getString(Keys.GET_PRIVACY_POLICY_CONSENT));
		}catch (JSONException ignored){}

		try{
			account.setSubscribedToMarketing(json_data.getInt(Keys.IS_SUBSCRIBED_TO_MARKETING));
		}catch (JSONException ignored){}

        // feed_unread and permissions are required; if either is missing, the method throws after
        // the account has already been partly updated.
        int unreadFeedsCount = json_data.getInt("feed_unread");
        account.setUnreadedFeedsCounter(unreadFeedsCount);
        try{
            account.setPro(JSONUtil.getBoolean(json_data,"is_pro"));
        } catch (JSONException ignored) {
        }
        JSONArray array = json_data.getJSONArray("permissions");
        List<Permission> permissionList = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject json_permission = (JSONObject) array.get(i);
            // Each permission needs product, remaining_quantity and remaining_hours; any missing
            // key aborts the parse before the list is replaced.
            String product = json_permission.getString("product");
            Integer quantity = json_permission.getInt("remaining_quantity");
            Integer hours = json_permission.getInt("remaining_hours");
            Permission permission = new Permission(product, quantity, hours);
            permissionList.add(permission);
        }
        LoginManager.getInstance().setUserPermissions(permissionList);
        // Set last, so the counter changes only when every required field parsed.
        cached_counters = unreadFeedsCount;
    }

    // Holds the lazily created singleton instance
    private static class SingletonHolder {
        public static final ProfileFetchManager instance = new ProfileFetchManager();
    }
}
