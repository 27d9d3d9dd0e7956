/*
 * Stand-in for the support library's FragmentTransaction; hands on to
 * android.app.FragmentTransaction.
 */
package android.support.v4.app;

/**
 * Only remove, replace and commit exist here, each passed to the framework transaction. The
 * support library's transaction also offers add, show, hide, addToBackStack and more, which this
 * stub lacks.
 */
public final class FragmentTransaction {

    final android.app.FragmentTransaction transaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    public final FragmentTransaction remove(Fragment fragment) {
        transaction.remove(fragment);
        return this;
    }

    public final FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        transaction.replace(containerViewId, fragment, tag);
        return this;
    }

    public final int commit() {
        return transaction.commit();
    }
}
