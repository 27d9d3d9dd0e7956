/*
 * Stand-in for the shrunk support library's Fragment (see SCOPE.md, binding map). It hands on to
 * android.app.DialogFragment, which does the work; a fragment added to a container shows no dialog.
 */
package android.support.v4.app;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class Fragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        d(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container);
    }

    @Override
    public void onResume() {
        super.onResume();
        s();
    }

    @Override
    public void onPause() {
        super.onPause();
        t();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        u();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        a(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        a(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return a(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        a(requestCode, resultCode, data);
    }

    public void a(Bundle savedInstanceState) { }

    public void d(Bundle savedInstanceState) { }

    public View a(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    public void s() { }

    public void t() { }

    public void u() { }

    public void a(Menu menu, MenuInflater inflater) { }

    public void a(Menu menu) { }

    public boolean a(MenuItem item) {
        return false;
    }

    public void a(int requestCode, int resultCode, Intent data) { }

    public final FragmentActivity h() {
        return (FragmentActivity) getActivity();
    }

    public final Resources i() {
        return getResources();
    }

    public final String a(int resId) {
        return getString(resId);
    }

    public final void f(Bundle args) {
        setArguments(args);
    }

    public final boolean j() {
        return isAdded();
    }

    public final void n() {
        setHasOptionsMenu(true);
    }

    public final void a(Intent intent) {
        startActivity(intent);
    }

    public final void a(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }
}
