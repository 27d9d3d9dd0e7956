/*
 * Stand-in for the shrunk support library's FragmentActivity (see SCOPE.md, binding map).
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    public final FragmentManager d() {
        return new FragmentManager(getFragmentManager());
    }

    public final void b() {
        invalidateOptionsMenu();
    }
}
