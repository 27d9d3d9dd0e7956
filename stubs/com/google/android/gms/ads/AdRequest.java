/*
 * Ad stand-in (see SCOPE.md): a request that no service answers.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    public static final class Builder {

        public final AdRequest build() {
            return new AdRequest();
        }
    }
}
