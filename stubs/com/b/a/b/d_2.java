// Stand-in for Universal Image Loader's ImageLoader (obfuscated com.b.a.b.d); hands on to UIL 1.9.5.
package com.b.a.b;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class d_2 {
    private static final d_2 instance = new d_2();

    private final ImageLoader loader = ImageLoader.getInstance();

    /** getInstance() */
    public static d_2 a() {
        return instance;
    }

    /** init(ImageLoaderConfiguration) */
    public void a(e_2 configuration) {
        loader.init(configuration.configuration);
    }

    /** displayImage(String, ImageView) */
    public void a(String uri, ImageView imageView) {
        loader.displayImage(uri, imageView);
    }

    /** displayImage(String, ImageView, DisplayImageOptions) */
    public void a(String uri, ImageView imageView, c_2 options) {
        loader.displayImage(uri, imageView, options.options);
    }

    /** displayImage(String, ImageView, DisplayImageOptions, ImageLoadingListener) */
    public void a(String uri, ImageView imageView, c_2 options, com.b.a.b.f.c_2 listener) {
        loader.displayImage(uri, imageView, options.options, listener);
    }

    /** clearMemoryCache() */
    public void b() {
        loader.clearMemoryCache();
    }
}
