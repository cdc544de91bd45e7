// Stand-in for Universal Image Loader's SimpleImageLoadingListener (obfuscated com.b.a.b.f.c); passes UIL 1.9.5's events on to a(...).
package com.b.a.b.f;

import android.graphics.Bitmap;
import android.view.View;

import com.b.a.b.a.b_2;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Only the started, complete and failed events reach an a(...) overload; cancelled loads keep the
 * library's empty onLoadingCancelled, so subclasses never hear of them.
 */
public class c_2 extends SimpleImageLoadingListener {
    @Override
    public void onLoadingStarted(String imageUri, View view) {
        a(imageUri, view);
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        a(imageUri, view, loadedImage);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        a(imageUri, view, new b_2(failReason));
    }

    /** onLoadingStarted */
    public void a(String imageUri, View view) {
    }

    /** onLoadingComplete */
    public void a(String imageUri, View view, Bitmap loadedImage) {
    }

    /** onLoadingFailed */
    public void a(String imageUri, View view, b_2 failReason) {
    }
}
