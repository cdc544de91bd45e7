// Stand-in for Universal Image Loader's DisplayImageOptions (obfuscated com.b.a.b.c); hands on to UIL 1.9.5.
package com.b.a.b;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public final class c_2 {
    final DisplayImageOptions options;

    private c_2(DisplayImageOptions options) {
        this.options = options;
    }

    /** DisplayImageOptions.Builder */
    public static class a_2 {
        private final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        /** showImageOnLoading(int) */
        public a_2 a(int drawableId) {
            builder.showImageOnLoading(drawableId);
            return this;
        }

        /** showImageForEmptyUri(int) */
        public a_2 b(int drawableId) {
            builder.showImageForEmptyUri(drawableId);
            return this;
        }

        /** cacheInMemory(boolean) */
        public a_2 a(boolean cache) {
            builder.cacheInMemory(cache);
            return this;
        }

        /** cacheOnDisk(boolean) */
        public a_2 b(boolean cache) {
            builder.cacheOnDisk(cache);
            return this;
        }

        /** considerExifParams(boolean) */
        public a_2 c(boolean consider) {
            builder.considerExifParams(consider);
            return this;
        }

        /** displayer(BitmapDisplayer) */
        public a_2 a(com.b.a.b.c.b_2 displayer) {
            builder.displayer(displayer);
            return this;
        }

        /** build() */
        public c_2 a() {
            return new c_2(builder.build());
        }
    }
}
