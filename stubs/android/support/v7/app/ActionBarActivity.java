/*
 * Stand-in for the shrunk support library's ActionBarActivity (see SCOPE.md); its action mode is the
 * framework's.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

public class ActionBarActivity extends FragmentActivity {

    public final android.support.v7.c.a a(final android.support.v7.c.a.a_2 callback) {
        final android.support.v7.c.a wrapper = new android.support.v7.c.a();
        startActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                wrapper.mode = mode;
                return callback.a(wrapper, menu);
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return callback.b(wrapper, menu);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return callback.a(wrapper, item);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                callback.a(wrapper);
            }
        });
        return wrapper.mode == null ? null : wrapper;
    }
}
