/*
 * Holds one granted product permission: a product identifier plus remaining quantity and hours,
 * either of which may be null. Constants give three known product identifiers, only the product
 * has a getter, and toString prints all three values.
 */
package com.alvovan.lib.repository.model;

public class Permission {
    public static final String ALL_GAMES_PERMISSION = "it.alvovan.content.allalbums";
    public static final String ALL_STICKERS_PERMISSION = "it.alvovan.content.allstickerpacks";
    public static final String PRIVATE_UPLOADS_PERMISSION = "it.alvovan.share.private";



    private String mProduct;
    private Integer mRemainingQuantity;
    private Integer mRemainingHours;

    public String getProduct() {
        return mProduct;
    }

    public Permission(String product, Integer remaining_quantity, Integer remaining_hours) {
        mProduct = product;
        mRemainingQuantity = remaining_quantity;
        mRemainingHours = remaining_hours;
    }


    @Override
    public String toString() {
        return "Permission{"+
                "mProduct='" + mProduct + '\'' +
                ", mRemainingQuantity=" + mRemainingQuantity +
                ", mRemainingHours=" + mRemainingHours +
                '}';
    }
}
