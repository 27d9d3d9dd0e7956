/*
 * Ad stand-in (see SCOPE.md): an interstitial that never loads, so isLoaded() answers false and
 * show() has nothing to show.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    final Context context;
    String adUnitId;
    AdListener listener;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public final void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public final void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public final void loadAd(AdRequest request) {
        if (listener != null) listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
    }

    public final boolean isLoaded() {
        return false;
    }

    public final void show() { }
}
