/*
 * Stand-in for the shrunk support library's DialogFragment (see SCOPE.md, binding map).
 */
package android.support.v4.app;

import android.app.Dialog;
import android.os.Bundle;

public class b extends Fragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return c(savedInstanceState);
    }

    public Dialog c(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    public final void a(FragmentManager manager, String tag) {
        show(manager.manager, tag);
    }

    public final void a() {
        dismiss();
    }
}
