/*
 * Value object for one product entitlement, with its remaining quantity and hours. Both remaining
 * fields are Integer, so either may be null, and toString prints null in that case. The constants
 * are the product identifiers that callers can compare with getProduct.
 */
package com.alvovan.lib.repository.model;

public class Permission {
    public static final String ALL_GAMES_PERMISSION = "it.alvovan.content.allalbums";
    public static final String ALL_STICKERS_PERMISSION = "it.alvovan.content.allstickerpacks";
    public static final String PRIVATE_UPLOADS_PERMISSION = "it.alvovan.share.private";
    public static final String IMAGE_SEARCH_PERMISSION = "it.alvovan.imagesearch";
    public static final String INSIGHTS_PERMISSION = "it.alvovan.share.insights";

    private String mProduct;
    private Integer mRemainingHours;
    private Integer mRemainingQuantity;

    public String getProduct() {
        return mProduct;
    }

    /**
     * Takes quantity before hours, the reverse of the field declaration order, so callers must
     * pass them in this order.
     */
    public Permission(String product, Integer remainingQuantity, Integer remainingHours){
        mProduct = product;
        mRemainingQuantity = remainingQuantity;
        mRemainingHours = remainingHours;
    }

    @Override
    public String toString() {
        return "Permission{" +
                "mProduct='" + mProduct + '\'' +
                ", mRemainingQuantity=" + mRemainingQuantity +
                ", mRemainingHours=" + mRemainingHours +
                '}';
    }
}
