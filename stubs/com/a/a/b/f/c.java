/*
 * Name map for Universal Image Loader's ImageLoadingListener (see SCOPE.md): a() started, b()
 * failed, c() complete.
 */
package com.a.a.b.f;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public abstract class c implements ImageLoadingListener {

    public abstract void a();

    public abstract void b();

    public abstract void c();

    @Override
    public final void onLoadingStarted(String imageUri, View view) {
        a();
    }

    @Override
    public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        b();
    }

    @Override
    public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        c();
    }

    @Override
    public final void onLoadingCancelled(String imageUri, View view) { }
}
