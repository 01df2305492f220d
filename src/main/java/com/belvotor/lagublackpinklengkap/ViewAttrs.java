package com.belvotor.lagublackpinklengkap;

/**
 * Attribute arrays for custom views. Each array lists its attributes in ascending id order, as
 * obtainStyledAttributes requires, and the views read them by index in this order.
 */
final class ViewAttrs {

    static final class Styleable {

        /** 0 aspectMode flags, 1 heightRatio, 2 parentView, 3 widthRatio. */
        static final int[] AspectRatioImageView = {
                R.attr.aspectMode, R.attr.heightRatio, R.attr.parentView, R.attr.widthRatio
        };

        private Styleable() {
        }
    }

    private ViewAttrs() {
    }
}
