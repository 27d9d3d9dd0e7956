/*
 * Name map for Universal Image Loader's ImageLoaderConfiguration and its builder (see SCOPE.md).
 */
package com.a.a.b;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public final class e_2 {

    final ImageLoaderConfiguration configuration;

    e_2(ImageLoaderConfiguration configuration) {
        this.configuration = configuration;
    }

    public static final class a {

        final ImageLoaderConfiguration.Builder builder;

        public a(Context context) {
            builder = new ImageLoaderConfiguration.Builder(context);
        }

        /** Keeps one decoded size of each image in memory. */
        public final a a() {
            builder.denyCacheImageMultipleSizesInMemory();
            return this;
        }

        public final a a(FileNameGenerator generator) {
            builder.diskCacheFileNameGenerator(generator);
            return this;
        }

        public final a a(QueueProcessingType order) {
            builder.tasksProcessingOrder(order);
            return this;
        }

        public final e_2 b() {
            return new e_2(builder.build());
        }
    }
}
