/*
 * Ad stand-in (see SCOPE.md): the listener of AdView and InterstitialAd.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) { }

    public void onAdLoaded() { }

    public void onAdClosed() { }
}
