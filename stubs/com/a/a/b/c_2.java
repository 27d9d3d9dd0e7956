/*
 * Name map for Universal Image Loader's DisplayImageOptions and its builder (see SCOPE.md).
 */
package com.a.a.b;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

public final class c_2 {

    final DisplayImageOptions options;

    c_2(DisplayImageOptions options) {
        this.options = options;
    }

    public static final class a {

        final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        public final a a() {
            builder.resetViewBeforeLoading(true);
            return this;
        }

        public final a b() {
            builder.cacheInMemory(true);
            return this;
        }

        public final a c() {
            builder.cacheOnDisk(true);
            return this;
        }

        public final a d() {
            builder.considerExifParams(true);
            return this;
        }

        public final a e() {
            builder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
            return this;
        }

        public final a a(Bitmap.Config config) {
            builder.bitmapConfig(config);
            return this;
        }

        /** A thumbnail that cannot be decoded shows the framework's broken-image icon. */
        public final a f() {
            builder.showImageOnFail(android.R.drawable.ic_menu_report_image);
            return this;
        }

        public final a a(BitmapDisplayer displayer) {
            builder.displayer(displayer);
            return this;
        }

        public final c_2 g() {
            return new c_2(builder.build());
        }
    }
}
