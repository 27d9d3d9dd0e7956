/*
 * Stand-in for the support library's FragmentManager; hands on to android.app.FragmentManager.
 */
package android.support.v4.app;

public final class FragmentManager {

    final android.app.FragmentManager manager;

    FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    public final Fragment findFragmentByTag(String tag) {
        // Casts the framework manager's result, so a fragment found under the tag that is not a
        // stub Fragment throws ClassCastException. The support library's manager holds only its
        // own fragments and needs no cast.
        return (Fragment) manager.findFragmentByTag(tag);
    }

    public final FragmentTransaction beginTransaction() {
        return new FragmentTransaction(manager.beginTransaction());
    }
}
