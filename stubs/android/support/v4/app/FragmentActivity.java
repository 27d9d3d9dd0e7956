/*
 * Stand-in for the support library's FragmentActivity (see SCOPE.md).
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    public final FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }

    public final void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }
}
