/*
 * Stand-in for the support library's ActionBarActivity (see SCOPE.md); its action mode is the
 * framework's.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

public class ActionBarActivity extends FragmentActivity {

    public final ActionMode startSupportActionMode(final ActionMode.Callback callback) {
        final ActionMode wrapper = new ActionMode();
        startActionMode(new android.view.ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                wrapper.mode = mode;
                return callback.onCreateActionMode(wrapper, menu);
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                return callback.onPrepareActionMode(wrapper, menu);
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
                return callback.onActionItemClicked(wrapper, item);
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode mode) {
                callback.onDestroyActionMode(wrapper);
            }
        });
        // Gives the wrapper whenever the framework reached onCreateActionMode, even when the app's
        // callback returned false there, while the support library returns null in that case. The
        // value returned by the framework's startActionMode is ignored.
        return wrapper.mode == null ? null : wrapper;
    }
}
