/*
 * Maps numeric user-type codes to constants and to localized label string resources. One static
 * SparseArray keyed by code serves both lookups: get falls back to UNDEFINED for unknown codes,
 * while getLabel resolves the label text through the application context. Small static predicates
 * group codes for display decisions.
 */
package com.alvovan.lib.enums;

import android.content.Context;
import android.util.SparseArray;

import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.common.R;

public enum UserType {

    /**
     * User Types enum
     */

    UNDEFINED(-1, R.string.UNDEFINED), MAKER(0, R.string.MAKER), STUDENT(1, R.string.STUDENT), PARENT(2,
            R.string.PARENT), TEACHER(3, R.string.TEACHER), SLP(4, R.string.SLP), SPECIAL_NEEDS(5, R.string.SPECIAL_NEEDS), OTHER(
            6, R.string.OTHER), PRINCIPAL(7, R.string.PRINCIPAL), IT_GUY(8, R.string.IT_GUY), SUBACCOUNT(9,
            R.string.SUBACCOUNT), CREATOR(21, R.string.CREATOR), CONSUMER(22, R.string.CONSUMER), UNKNOWN(20,
            R.string.UNKNOWN);

    public static final String STRING_EMPTY = "";

    /**
     * SparseArray suits the gapped codes -1, 0 to 9 and 20 to 22 without needing a large array.
     */
    private static final SparseArray<UserType> LOOKUP_MAP = new SparseArray<UserType>();
    private final int id;
    private final int res;

    static {
        // Runs after all constants exist and fills the map once per class load; the codes are
        // unique, so no entry is overwritten.
        for (UserType s : values()) {
            LOOKUP_MAP.put(s.getId(), s);
        }
    }

    private UserType(int id, int res) {
        this.id = id;
        this.res = res;
    }

    public int getId() {
        return this.id;
    }

    public int getRes() {
        return this.res;
    }

    /**
     * An unknown code such as 15 yields UNDEFINED, never null.
     */
    public static UserType get(int code) {
        UserType ot = LOOKUP_MAP.get(code);
        if (ot == null) {
            ot = UNDEFINED;
        }
        return ot;
    }

    /**
     * This method received User code type and returns the mapped String label
     *
     * @param userTypeCode
     * @return String
     */
    public static String getLabel(int userTypeCode) {
        Context context = AlvoVanApplication.getAppContext();

        String userType;
        UserType ot = LOOKUP_MAP.get(userTypeCode);
        // Unknown codes give an empty label instead of UNDEFINED's text, although -1 itself is
        // mapped and returns UNDEFINED's string.
        if (ot == null) {
            userType = "";
        } else {
            userType = context.getResources().getString(ot.getRes());
        }

        return userType;
    }

    /**
     * This method load check if a given user type should present the Description
     *
     * @param userType
     * @return true if the user type is participating in the presetation of the description
     */
    public static boolean isDisplayableName(int userType) {
        // True only for codes 1 to 4 (STUDENT, PARENT, TEACHER, SLP), with STUDENT passing both
        // checks; for example 5 gives false.
        boolean toReturn = false;

        if (isParentOrStudent(userType)) {
            toReturn = true;
        } else if (isStudentTeacherOrSLP(userType)) {
            toReturn = true;
        }

        return toReturn;
    }

    public static boolean isParentOrStudent(int userTypeId) {
        return userTypeId == PARENT.getId() || userTypeId == STUDENT.getId();
    }

    public static boolean isStudentTeacherOrSLP(int userTypeId) {
        return userTypeId == STUDENT.getId() || userTypeId == TEACHER.getId()
                || userTypeId == SLP.getId();
    }

}
