/*
 * Holds a marketing-consent state with an integer id. retrieveFromId maps 1 and 2 to their states
 * and any other id, 0 included, to OPT_IN_UNKNOWN.
 */
package it.alvovan.market.enums;

public enum MarketingConsent {
    OPT_IN_UNKNOWN(0),
    OPTED_OUT(1),
    OPTED_IN(2);

    private final int id;
    MarketingConsent(int id) {
        this.id = id;
    }

    public static MarketingConsent retrieveFromId(int id) {
        switch (id) {
            case 1:
                return OPTED_OUT;
            case 2:
                return OPTED_IN;
            default:
                return OPT_IN_UNKNOWN;
        }
    }

    public int getId() {
        return id;
    }
}
