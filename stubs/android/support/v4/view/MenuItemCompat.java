/*
 * Stand-in for the support library's MenuItemCompat; hands on to MenuItem.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {

    public static void setShowAsAction(MenuItem item, int actionEnum) {
        item.setShowAsAction(actionEnum);
    }
}
