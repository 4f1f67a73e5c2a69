/*
 * Describes one entry in an account's profile list: a parent, a child or an add-button
 * placeholder. Each entry carries a name, an age group with its display text, ids, and flags for
 * editing, changes and image changes. Entries are either built in code from an Account and Type,
 * or read from a JSON child record, which always yields a CHILD.
 */
package com.alvovan.lib.repository.model;

import android.text.TextUtils;

import com.alvovan.lib.utils.LogUtils;
import com.alvovan.lib.utils.PublishOptionsParser;

import org.json.JSONException;
import org.json.JSONObject;

public class SubAccount {
    protected int id;
    protected String name;
    protected int age;
    protected Type type;
    protected Account account;
    protected int drawable;
    protected int userPk;
    protected String ageText;
    protected boolean editing;
    private boolean isChanged;
    protected boolean imageChanged;

    public SubAccount(Account account, Type t, int drawable) {
        this(account, t);
        this.drawable = drawable;
    }

    public SubAccount(Account account, Type t) {
        this.account = account;
        type = t;
    }

    /**
     * Only a missing "user" object is fatal and throws IllegalStateException. Each other field is
     * read on its own, and a missing or mistyped one has its stack trace printed and stays at 0 or
     * null. The account stays null until setAccount is called.
     */
    public SubAccount(JSONObject child, int index) {
        type = Type.CHILD;
        JSONObject user = null;
        try {
            user = child.getJSONObject("user");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (user == null) {
            throw new IllegalStateException("Wrong info, expected user object: " + child.toString());
        }
        try {
            this.id = child.getInt("id");
            LogUtils.log("add subaccount id=" + this.id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtils.log("add subaccount:" + child.toString());
        try {
            this.name = user.getString("first_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.userPk = user.getInt("user_pk");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.age = user.getInt("prefered_age_group");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtils.log("add subaccount:" + this.name);
        // Computed once from the parsed age; a later setAge(int) does not refresh it.
        ageText = PublishOptionsParser.getAgeIfExist(age);
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    /**
     * An age of 0 counts as not set, as does a null or empty name.
     */
    public boolean nameAgeSet() {
        return age != 0 && !TextUtils.isEmpty(name);
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age, String ageText) {
        this.age = age;
        this.ageText = ageText;
    }

    /**
     * Leaves ageText as it was; the two-argument form keeps both in step.
     */
    public void setAge(int age) {
        this.age = age;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public enum Type {
        ADD_BUTTON, PARENT, CHILD
    }

    public int getDrawable() {
        return drawable;
    }

    public void setDrawable(int drawable) {
        this.drawable = drawable;
    }

    public String getAgeText() {
        return ageText;
    }

    public int getUserPk() {
        return userPk;
    }

    public void setUserPk(int userPk) {
        this.userPk = userPk;
    }

    public boolean isEditing() {
        return editing;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setChanged(boolean changed) {
        this.isChanged = changed;
    }

    public boolean isChanged() {
        return isChanged;
    }

    public boolean isImageChanged() {
        return imageChanged;
    }

    public void setImageChanged(boolean imageChanged) {
        this.imageChanged = imageChanged;
    }
}
