/*
 * Stand-in for the shrunk support library's FragmentManager; hands on to android.app.FragmentManager.
 */
package android.support.v4.app;

public final class FragmentManager {

    final android.app.FragmentManager manager;

    FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    public final Fragment a(String tag) {
        return (Fragment) manager.findFragmentByTag(tag);
    }

    public final FragmentTransaction a() {
        return new FragmentTransaction(manager.beginTransaction());
    }
}
