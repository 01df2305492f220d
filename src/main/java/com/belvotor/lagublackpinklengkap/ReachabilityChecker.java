package com.belvotor.lagublackpinklengkap;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;

/**
 * Tells whether an activity has a parent screen to go Up to. The candidates are the activity
 * classes named in R.array.activity_000_classes; a parent is one of them, other than the calling
 * activity, whose class exists in this package. Answers are cached per key.
 */
final class ReachabilityChecker {

    private final HashMap<String, Boolean> cache = new HashMap<String, Boolean>();

    boolean isReachable(Context context, String key) {
        Boolean reachable = cache.get(key);
        if (reachable == null) {
            String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
            reachable = findParentClass(context, classNames) != null;
            cache.put(key, reachable);
        }
        return reachable;
    }

    /**
     * Returns the first activity class named in classNames that exists and is not the class of
     * context, or null. A name without a dot is taken as a class of this package.
     */
    static Class<?> findParentClass(Context context, String[] classNames) {
        if (classNames == null) {
            return null;
        }
        String packagePrefix = ReachabilityChecker.class.getPackage().getName() + ".";
        for (String name : classNames) {
            if (name == null || name.length() == 0) {
                continue;
            }
            String className = name.indexOf('.') == -1 ? packagePrefix + name : name;
            if (className.equals(context.getClass().getName())) {
                continue;
            }
            try {
                Class<?> cls = Class.forName(className, false, context.getClassLoader());
                if (Activity.class.isAssignableFrom(cls)) {
                    return cls;
                }
            } catch (ClassNotFoundException e) {
                // not part of this app
            }
        }
        return null;
    }
}
