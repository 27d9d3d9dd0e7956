/*
 * Stand-in for the support library's Fragment (see SCOPE.md). It hands on to
 * android.app.DialogFragment, which does the work, so the app overrides the framework's lifecycle
 * methods; a fragment added to a container shows no dialog. h() is the support library's
 * getActivity(), which the framework class keeps final and typed as Activity.
 */
package android.support.v4.app;

public class Fragment extends android.app.DialogFragment {

    public final FragmentActivity h() {
        return (FragmentActivity) getActivity();
    }
}
