// Stand-in for the Android Support Library's MenuItemCompat, in the shrunk form the app calls:
// b shows an item's (collapsible) action view, a hides it again.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
