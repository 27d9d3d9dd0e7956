/*
 * Stand-in for the support library's DialogFragment (see SCOPE.md); the framework's does the work.
 */
package android.support.v4.app;

public class DialogFragment extends Fragment {

    public final void show(FragmentManager manager, String tag) {
        show(manager.manager, tag);
    }
}
