package com.garnelor.breakdownservicedriverapp;

/**
 * The attribute arrays that the custom views read, from res/values/attrs.xml.
 */
public final class ViewStyleables {

    public static final int[] CompoundTitleAndDescView = R.styleable.CompoundTitleAndDescView;

    public static final int[] RatingBarView = R.styleable.RatingBarView;

    private ViewStyleables() {
    }
}
