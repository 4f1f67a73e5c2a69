/*
 * Holds a user's profile, session tokens, preferences and sub-accounts as mutable fields with
 * getters and setters. Most string and number fields start as empty strings or zero rather than
 * null. Permissions, date of birth and the privacy consent start as null. Setting the preferred
 * age group, language or user type also pushes the value into the shared AgeLanguageUtils
 * selection when that utility accepts it, so those setters change global state. Setting a date of
 * birth derives year_of_birth from it, and sub-accounts go into a list that ignores repeated user
 * keys.
 */
package com.alvovan.lib.repository.model;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alvovan.lib.utils.AgeLanguageUtils;
import com.alvovan.lib.utils.LogUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Account {

    /**
     * Key-name constants grouped by topic; none of them is referenced inside this class.
     */
    public static final String PERMISSIONS = "permissions";
    public static final String REMAINING_HOURS = "remaining_hours";
    public static final String REMAIN_QUANTITY = "remaining_quantity";
    public static final String FEED_UNREAD = "feed_unread";
    public static final String PRODUCT = "product";
    public static final String OPEN_ASSIGNMENTS = "open_assignments";


    public static final String REGISTERED = "registered";
    public static final String IS_PRO = "is_pro";
    public static final String USER_TYPE_ID = "user_type_id";
    public static final String PREFERED_AGE_GROUP = "prefered_age_group";
    public static final String PREFERED_LANGUAGE = "prefered_language";
    public static final String BIRTHYEAR = "birthyear";


    protected String username = "";
    protected String picture = "";
    protected String first_name = "";
    protected String last_name = "";
    /**
     * Boxed, so it can hold null; getUserPk turns null into an empty string, while getUser_pk
     * returns it as is.
     */
    protected Integer user_pk = 0;
    protected String email = "";
    protected String bio = "";
    protected String cover_photo = "";
    protected Integer rank = 0;
    protected Integer plays_count = 0;
    protected String token = "";
    protected String new_token = "";
    protected String old_token = "";
    protected Integer feed_unread = 0;
    protected Long facebook_id = 0L;
    protected String user_type = "";
    protected Boolean is_staff = false;
    protected Boolean certified = false;
    protected List<Permission> permissions;
    protected Integer openAssignments = 0;


    private int preferredAgeGroup;
    private int preferredLanguage;
    private boolean pro;
    /**
     * -1 marks that setUserType has not been called yet; the other preference ints default to 0
     * instead.
     */
    private int userType = -1;
    private boolean registered;
    /**
     * Filled through the addSubAccount overloads, which drop entries whose userPk matches an
     * existing one; getSubAccounts hands out this same list, so additions made through it skip
     * that check.
     */
    protected ArrayList<SubAccount> subaccounts = new ArrayList<>();

    protected Integer year_of_birth = 0;
    private String date_of_birth;
    private boolean get_marketing_consent;
    private String get_privacy_policy_consent;
    private int is_subscribed_to_marketing;


    public Integer getOpenAssignments() {
        return openAssignments;
    }

    public void setOpenAssignments(Integer openAssignments) {
        this.openAssignments = openAssignments;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<Permission> permissions) {
        this.permissions = permissions;
    }

    public int getUnreadedFeedsCounter() {
        return feed_unread;
    }

    public void setUnreadedFeedsCounter(int feed_unread) {
        this.feed_unread = feed_unread;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    @NonNull
    public String getUserName() {
        // Turns a null username, possible after setUsername(null), into an empty string so the
        // @NonNull promise holds.
        return username == null ? "" : username;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getCover_photo() {
        return cover_photo;
    }

    public void setCover_photo(String cover_photo) {
        this.cover_photo = cover_photo;
    }

    public Integer getRank() {
        return rank;
    }

    public void setRank(Integer rank) {
        this.rank = rank;
    }

    public Integer getPlays_count() {
        return plays_count;
    }

    public void setPlays_count(Integer plays_count) {
        this.plays_count = plays_count;
    }

    public String getOld_token() {
        return old_token;
    }

    public void setOld_token(String old_token) {
        this.old_token = old_token;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public Integer getUser_pk() {
        return user_pk;
    }

    public String getUserPk() {
        // String form of the key, e.g. 42 becomes "42" and null becomes "".
        return user_pk == null ? "" : String.valueOf(user_pk);
    }


    public void setUser_pk(Integer user_pk) {
        this.user_pk = user_pk;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Long getFacebook_id() {
        return facebook_id;
    }

    public void setFacebook_id(Long facebook_id) {
        this.facebook_id = facebook_id;
    }

    public String getNew_token() {
        return new_token;
    }

    public void setNew_token(String new_token) {
        this.new_token = new_token;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getPreferredAgeGroup() {
        return preferredAgeGroup;
    }

    public void setPreferredAgeGroup(int preferredAgeGroup) {
        this.preferredAgeGroup = preferredAgeGroup;
        // The field always takes the new value, but the shared AgeLanguageUtils selection changes
        // only when isAgeValid accepts it, so an invalid value leaves the previous global
        // selection in place.
        if (AgeLanguageUtils.isAgeValid(preferredAgeGroup)) {
            AgeLanguageUtils.setSelectedAge(preferredAgeGroup);
        }
    }

    public int getPreferredLanguage() {
        return preferredLanguage;
    }

    public void setPreferredLanguage(int preferredLanguage) {
        this.preferredLanguage = preferredLanguage;
        // Same rule as the age group: the value is always stored locally and mirrored to
        // AgeLanguageUtils only when isLangValid passes.
        if (AgeLanguageUtils.isLangValid(preferredLanguage)) {
            AgeLanguageUtils.setSelectedLanguage(preferredLanguage);
        }
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
        // Same rule again: stored locally always, and pushed to the shared selection only when
        // isUserTypeValid passes.
        if (AgeLanguageUtils.isUserTypeValid(userType)) {
            AgeLanguageUtils.setSelectedType(userType);
        }
    }

    public boolean isPro() {
        return pro;
    }

    public void setPro(boolean pro) {
        this.pro = pro;
    }

    public Integer getYear_of_birth() {
        return year_of_birth;
    }

    public void setYear_of_birth(Integer year_of_birth) {
        this.year_of_birth = year_of_birth;
    }


    public void addSubAccount(SubAccount sub) {
        // Linear scan: if any existing entry's userPk is equal under ==, the new one is dropped
        // and the earlier entry wins.
        for (SubAccount item : subaccounts) {
            if (item.userPk == sub.userPk) {
                return;
            }
        }
        subaccounts.add(sub);
    }

    public void addSubAccount(JSONObject o) {
        LogUtils.log("add subaccount::");
        // The sub-account is built before the duplicate check, with the current list size as its
        // second argument, e.g. 2 when two entries exist; if it turns out to be a duplicate it is
        // discarded.
        SubAccount sub = new SubAccount(o, subaccounts.size());
        for (SubAccount item : subaccounts) {
            if (item.userPk == sub.userPk) {
                return;
            }
        }
        LogUtils.log("add subaccount::2");
        subaccounts.add(sub);

    }

    public ArrayList<SubAccount> getSubAccounts() {
        return subaccounts;
    }

    public String getDate_of_birth() {
        return date_of_birth;
    }

    public void setDate_of_birth(String date_of_birth) {
        this.date_of_birth = date_of_birth;
        // Null or empty input only stores the string and leaves year_of_birth unchanged.
        if (!TextUtils.isEmpty(date_of_birth)) {
            // Expects day/month/year with slashes, e.g. "15/03/2010".
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
            try {
                // Date.getYear counts from 1900, so the example yields 110, and adding 1900 gives
                // 2010; a string that fails to parse is logged and year_of_birth keeps its
                // previous value.
                year_of_birth = format.parse(date_of_birth).getYear() + 1900;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean getMarketingConsent() {
        return get_marketing_consent;
    }

    public void setMarketingConsent(boolean get_marketing_consent) {
        this.get_marketing_consent = get_marketing_consent;
    }

    public String getPrivacyPolicyConsent() {
        return get_privacy_policy_consent;
    }

    public void setPrivacyPolicyConsent(String get_privacy_policy_consent) {
        this.get_privacy_policy_consent = get_privacy_policy_consent;
    }

    public void setSubscribedToMarketing(int isSubscribedToMarketing) {
        is_subscribed_to_marketing = isSubscribedToMarketing;
    }

    public int getSubscribedToMarketing() {
        return is_subscribed_to_marketing;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public boolean isRegistered() {
        return registered;
    }

    public String getEmail() {
        return email;
    }
}
