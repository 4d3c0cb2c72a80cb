// Stand-in for the Android Support Library's MenuItemCompat: expandActionView shows an item's
// (collapsible) action view, collapseActionView hides it again.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }
}
