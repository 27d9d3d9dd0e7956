/*
 * Stand-in for the support library's ActionMode and its Callback (see SCOPE.md); hands on to
 * android.view.ActionMode.
 */
package android.support.v7.view;

import android.view.Menu;
import android.view.MenuItem;

/**
 * Unlike the support library's abstract ActionMode, this one is concrete, exposes the framework
 * mode as a public field and has only setTitle, finish and invalidate, without getMenu,
 * setSubtitle or tags. Each call throws NullPointerException while mode is null.
 */
public class ActionMode {

    public android.view.ActionMode mode;

    public final void setTitle(CharSequence title) {
        mode.setTitle(title);
    }

    public final void setTitle(int resId) {
        mode.setTitle(resId);
    }

    public final void finish() {
        mode.finish();
    }

    public final void invalidate() {
        mode.invalidate();
    }

    public interface Callback {

        boolean onCreateActionMode(ActionMode mode, Menu menu);

        boolean onPrepareActionMode(ActionMode mode, Menu menu);

        boolean onActionItemClicked(ActionMode mode, MenuItem item);

        void onDestroyActionMode(ActionMode mode);
    }
}
