package com.belvotor.lagublackpinklengkap;

import android.content.Context;

/**
 * Display names of the app's activities.
 */
final class AppNames {

    private AppNames() {
    }

    /**
     * Returns the title of the activity at activityIndex in R.array.activity_000_classes, read
     * from the string "&lt;ClassName&gt;_activity_title". An index of -1, an index outside the
     * array or a missing string gives the app's label.
     */
    static String getActivityTitle(Context context, int activityIndex) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (activityIndex >= 0 && activityIndex < classNames.length) {
            String className = classNames[activityIndex];
            // a fully qualified entry is reduced to its simple name
            className = className.substring(className.lastIndexOf('.') + 1);
            int resId = context.getResources().getIdentifier(
                    className + "_activity_title", "string", context.getPackageName());
            if (resId != 0) {
                return context.getString(resId);
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
