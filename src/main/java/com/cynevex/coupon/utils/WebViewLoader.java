package com.cynevex.coupon.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cynevex.coupon.MainFragmentActivity;
import com.cynevex.coupon.R;

/**
 * Shows a URL in a non-cancelable dialog and watches the load with a background task. There is one
 * shared instance.
 */
public class WebViewLoader {

    private Context context;
    private Dialog dialog;
    private WebView webView;
    public static volatile WebViewLoader instance;
    private Handler handler;
    private Runnable timeoutRunnable;
    private volatile boolean withinTimeout;
    private volatile boolean keepWaiting;
    private boolean cancelled;
    volatile ConnectionWatchdogTask loaderTask;

    private WebViewLoader() {
    }

    public static WebViewLoader getInstance(Context context) {
        if (instance == null)
            instance = new WebViewLoader();
        // The context is replaced on every call, so the dialog, toasts and watchdog use the latest
        // caller's context.
        instance.context = context;
        return instance;
    }

    /**
     * With cancelOnly true this only cancels a pending timeout. Otherwise it rearms the timeout for
     * 10000 ms. When that fires it sets withinTimeout to false, which the watchdog reads as a timeout.
     */
    private void resetTimeout(boolean cancelOnly) {
        if (handler == null)
            handler = new Handler();
        if (cancelOnly) {
            try {
                handler.removeCallbacks(timeoutRunnable);
            } catch (Exception e) {
            }
        } else {
            try {
                handler.removeCallbacks(timeoutRunnable);
            } catch (Exception e) {
            }
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    withinTimeout = false;
                }
            };
            handler.postDelayed(timeoutRunnable, 10000);
        }
    }

    /**
     * withinTimeout true here means no timeout has fired yet. A new watchdog starts only when
     * loaderTask is null.
     */
    private void startConnectionCheck() {
        keepWaiting = true;
        withinTimeout = true;
        if (loaderTask == null) {
            loaderTask = new ConnectionWatchdogTask();
            loaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    public class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress above 98 arms the 10 second timeout. Only a later navigation in
            // shouldOverrideUrlLoading cancels it.
            if (newProgress > 98) {
                resetTimeout(false);
            }
            super.onProgressChanged(view, newProgress);
        }

    }

    class ConnectionWatchdogTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... args) {
            // Loops on a worker thread until keepWaiting is false, context is null, a later load
            // has started its own watchdog or the activity has dropped this loader at its end. On
            // timeout it clears keepWaiting first, so the UI work is posted once before the loop ends.
            while (context != null && loaderTask == this && instance == WebViewLoader.this) {
                if (!withinTimeout) {
                    keepWaiting = false;
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.stopLoading();
                            dismissDialog();
                            Toast.makeText(context, "Unable to connect server please try again.", Toast.LENGTH_LONG).show();
                            // Back navigation is skipped once markCancelled has been called for
                            // this load.
                            if (!cancelled)
                                ((MainFragmentActivity) context).onBackPressed();
                        }
                    });
                }
                if (!keepWaiting)
                    break;
            }
            return null;
        }
    }

    public WebViewLoader markCancelled() {
        cancelled = true;
        return instance;
    }

    public WebViewLoader showUrl(String url) {
        // The dialog and WebView are built once and reused for later URLs.
        if (dialog == null) {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_progress_dialog);
            dialog.setCancelable(false);
            ((TextView) dialog.findViewById(R.id.message))
                    .setText(context.getString(R.string.please_wait) + "...");
            Drawable progressDrawable = ((ProgressBar) dialog.findViewById(R.id.progress))
                    .getIndeterminateDrawable();

            progressDrawable
                    .setColorFilter(context.getResources().getColor(R.color.dark_blue), PorterDuff.Mode.SRC_IN);

            webView = (WebView) dialog.findViewById(R.id.webview);
        }
        if (!dialog.isShowing())
            dialog.show();
        if (context != null)
            ((MainFragmentActivity) context).dismissProgressDialog();
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebChromeClient(new ProgressChromeClient());
        webView.loadUrl(url);

        // Clearing loaderTask makes every load start a fresh watchdog, which ends the one before
        // it. cancelled is reset after it, so each load starts uncancelled.
        loaderTask = null;
        startConnectionCheck();
        cancelled = false;
        return instance;
    }

    public class PageViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            dismissDialog();
            keepWaiting = false;
            if (context != null)
                Toast.makeText(context, "Cannot get server response.", Toast.LENGTH_SHORT).show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (context != null) {
                // Store links leave the WebView: the timeout is cancelled, an external activity is
                // started and the watchdog is told to stop. If no app can start it, the dialog
                // closes, the watchdog stops all the same and the user is told.
                if (url.contains("market://") || url.contains("://play.google.com")) {
                    try {
                        resetTimeout(true);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        context.startActivity(intent);
                        dismissDialog();
                        keepWaiting = false;
                    } catch (Exception e) {
                        dismissDialog();
                        keepWaiting = false;
                        Toast.makeText(context, context.getString(R.string.something_wrong_msg), Toast.LENGTH_LONG).show();
                    }
                } else {
                    resetTimeout(true);
                    view.loadUrl(url);
                }
            }
            // Returning true keeps the WebView from navigating on its own. Other links are loaded
            // here explicitly.
            return true;
        }
    }

}
