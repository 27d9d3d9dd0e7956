/*
 * Stand-in for the shrunk support library's ActionMode and its callback a_2 (see SCOPE.md); hands
 * on to android.view.ActionMode.
 */
package android.support.v7.c;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

public class a {

    public ActionMode mode;

    public final void a(CharSequence title) {
        mode.setTitle(title);
    }

    public final void a(int resId) {
        mode.setTitle(resId);
    }

    public final void c() {
        mode.finish();
    }

    public final void d() {
        mode.invalidate();
    }

    public interface a_2 {

        boolean a(a mode, Menu menu);

        boolean b(a mode, Menu menu);

        boolean a(a mode, MenuItem item);

        void a(a mode);
    }
}
