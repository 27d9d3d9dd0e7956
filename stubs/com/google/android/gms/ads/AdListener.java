/*
 * Ad stand-in (see SCOPE.md): the listener of AdView and InterstitialAd. a() loaded, c() closed.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) { }

    public void a() { }

    public void c() { }
}
