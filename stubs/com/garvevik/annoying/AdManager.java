// Stand-in for the ad network's AdManager: it shows no ad and leaves the ad layout empty.
package com.garvevik.annoying;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {
    public static void attach(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
