// Stand-in for Universal Image Loader's ImageLoaderConfiguration (obfuscated com.b.a.b.e); hands on to UIL 1.9.5.
package com.b.a.b;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public final class e_2 {
    final ImageLoaderConfiguration configuration;

    private e_2(ImageLoaderConfiguration configuration) {
        this.configuration = configuration;
    }

    /** ImageLoaderConfiguration.Builder */
    public static class a_2 {
        private final ImageLoaderConfiguration.Builder builder;

        public a_2(Context context) {
            builder = new ImageLoaderConfiguration.Builder(context);
        }

        /** threadPriority(int) */
        public a_2 a(int priority) {
            builder.threadPriority(priority);
            return this;
        }

        /** denyCacheImageMultipleSizesInMemory() */
        public a_2 a() {
            builder.denyCacheImageMultipleSizesInMemory();
            return this;
        }

        /** diskCacheFileNameGenerator(FileNameGenerator) */
        public a_2 a(com.b.a.a.a.b.c_2 generator) {
            builder.diskCacheFileNameGenerator(generator);
            return this;
        }

        /** diskCacheSize(int), in bytes */
        public a_2 b(int size) {
            builder.diskCacheSize(size);
            return this;
        }

        /** tasksProcessingOrder(QueueProcessingType) */
        public a_2 a(com.b.a.b.a.g order) {
            // The stub's own enum is turned into the library's by constant name, so each constant
            // of g must have a same-named QueueProcessingType or valueOf throws
            // IllegalArgumentException.
            builder.tasksProcessingOrder(QueueProcessingType.valueOf(order.name()));
            return this;
        }

        /** build() */
        public e_2 b() {
            return new e_2(builder.build());
        }
    }
}
