/*
 * Ad stand-in: the ad service is not rebuilt (see SCOPE.md). The banner is a plain View; there is
 * never an ad to serve, so every load tells the listener onAdFailedToLoad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public final class AdView extends View {

    String adUnitId;
    AdSize adSize;
    AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public final void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public final void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public final void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public final void loadAd(AdRequest request) {
        if (listener != null) listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
    }

    /** Nothing runs. */
    public final void resume() { }

    /** Nothing runs. */
    public final void pause() { }

    /** Drops the listener. */
    public final void destroy() {
        listener = null;
    }
}
