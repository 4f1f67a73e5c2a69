/*
 * Maps integer account-source ids to constants through a SparseArray filled once, in the static
 * block, from every constant's id. retrieveById falls back to Unregistered for any id with no
 * entry, for example 7.
 */
package it.alvovan.market.enums;

import android.util.SparseArray;

public enum AccountSource {
    Unregistered(-1),
    AlvoVan(0),
    Facebook(1),
    Google(2);

    private final int id;

    AccountSource(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
    private static final SparseArray<AccountSource> LOOKUP_MAP = new SparseArray<>();
    static {
        for (AccountSource s : values()) {
            LOOKUP_MAP.put(s.getId(), s);
        }
    }

    public static AccountSource retrieveById(int id) {
        AccountSource result = LOOKUP_MAP.get(id);
        if (result == null) {
            result = Unregistered;
        }
        return result;
    }

}
