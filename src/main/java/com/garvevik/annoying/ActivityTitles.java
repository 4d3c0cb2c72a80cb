package com.garvevik.annoying;

import android.content.Context;

/** The titles of the app's screens, by their index in activity_000_classes. */
public class ActivityTitles {
    /** The string "ClassName_activity_title" of the screen at the index, or "" when there is none. */
    static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) {
            return "";
        }
        int id = context.getResources().getIdentifier(classNames[index] + "_activity_title", "string",
                context.getPackageName());
        return id != 0 ? context.getString(id) : "";
    }
}
