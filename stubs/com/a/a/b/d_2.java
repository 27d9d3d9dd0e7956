/*
 * Name map for Universal Image Loader's ImageLoader (see SCOPE.md); the real library does the work.
 */
package com.a.a.b;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public final class d_2 extends ImageLoader {

    private static volatile d_2 instance;

    public static d_2 a() {
        if (instance == null) {
            synchronized (d_2.class) {
                if (instance == null) instance = new d_2();
            }
        }
        return instance;
    }

    public final boolean b() {
        return isInited();
    }

    public final void a(e_2 configuration) {
        init(configuration.configuration);
    }

    public final void c() {
        clearMemoryCache();
    }

    public final void d() {
        clearDiskCache();
    }

    public final void a(String uri, ImageView imageView, c_2 options, com.a.a.b.f.c listener) {
        displayImage(uri, imageView, options.options, listener);
    }
}
