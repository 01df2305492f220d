package com.belvotor.lagublackpinklengkap;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Reads colors and themes from theme attributes.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * Returns the resource id that attr points at in the context's theme (for instance the style
     * named by toolbar_theme), or 0 when the theme does not set it.
     */
    static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.resourceId != 0) {
            return value.resourceId;
        }
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /**
     * Returns the context's theme with the style themeResId applied on top, so an overlay style
     * keeps the attributes it does not set.
     */
    static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * Returns the theme's colorPrimary (the support library's attribute, else the platform's), or
     * black when the theme has neither.
     */
    static int readColor(Resources.Theme theme) {
        return readFirstColor(theme, R.attr.colorPrimary, android.R.attr.colorPrimary, Color.BLACK);
    }

    /**
     * Returns the theme's colorAccent mixed half and half with color (each ARGB channel is the
     * average of the two), or color itself when the theme has no accent.
     */
    static int blendColor(Resources.Theme theme, int color) {
        // obtainStyledAttributes needs the ids in ascending order: platform ids come first.
        TypedArray a = theme.obtainStyledAttributes(
                new int[] { android.R.attr.colorAccent, R.attr.colorAccent });
        boolean hasAccent = a.hasValue(0) || a.hasValue(1);
        a.recycle();
        if (!hasAccent) {
            return color;
        }
        int accent = readFirstColor(theme, R.attr.colorAccent, android.R.attr.colorAccent, color);
        return Color.argb(
                (Color.alpha(accent) + Color.alpha(color)) / 2,
                (Color.red(accent) + Color.red(color)) / 2,
                (Color.green(accent) + Color.green(color)) / 2,
                (Color.blue(accent) + Color.blue(color)) / 2);
    }

    /**
     * Returns the color that attr gives in the context's theme (a color value, or the default
     * color of a color resource it points at), or 0 when the theme does not set it.
     */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return 0;
    }

    /* The color of attr if the theme sets it, else of fallbackAttr, else defaultColor. */
    private static int readFirstColor(Resources.Theme theme, int attr, int fallbackAttr,
                                      int defaultColor) {
        // obtainStyledAttributes needs the ids in ascending order.
        boolean attrFirst = attr < fallbackAttr;
        TypedArray a = theme.obtainStyledAttributes(attrFirst
                ? new int[] { attr, fallbackAttr }
                : new int[] { fallbackAttr, attr });
        int attrIndex = attrFirst ? 0 : 1;
        try {
            if (a.hasValue(attrIndex)) {
                return a.getColor(attrIndex, defaultColor);
            }
            if (a.hasValue(1 - attrIndex)) {
                return a.getColor(1 - attrIndex, defaultColor);
            }
            return defaultColor;
        } finally {
            a.recycle();
        }
    }
}
