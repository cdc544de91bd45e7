/*
 * Shows a WebView that loads AppPrefs.getHomeUrl(), keeps every link inside the view, and drives
 * the activity's progress dialog from load progress. goBack lets a caller step back through the
 * page history. While this fragment is resumed it sets two static flags on MainFragmentActivity,
 * and onPause clears them and dismisses the dialog.
 */
package com.cynevex.coupon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cynevex.coupon.utils.AppPrefs;
import com.cynevex.coupon.utils.BaseFragment;

public class WebViewFragment2 extends BaseFragment {

  WebView webView;
  AppPrefs session;

  /**
   * Returns true only when the WebView had history to go back to, so a caller can fall back to its
   * own back handling on false.
   */
  public boolean goBack() {
    boolean wentBack = false;
    if (webView.canGoBack()) {
      webView.goBack();
      wentBack = true;
    }
    return wentBack;
  }

  @Override
  public void cleanUp() {
    try {
      ((MainFragmentActivity) getActivity()).dismissProgressDialog();
    } catch (Exception e) {
    }

  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {

    webView = new WebView(getActivity());
    session = new AppPrefs(getActivity());

    webView.loadUrl(AppPrefs.getHomeUrl());
    WebViewClient webViewClient = new WebViewClient() {

      // Loading the URL in the same view and returning true keeps every link navigation inside
      // this WebView.
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
      }
    };
    webView.setWebViewClient(webViewClient);
    webView.setWebChromeClient(new ProgressChromeClient());

    ((MainFragmentActivity) getActivity()).showProgressDialog();

    return webView;
  }

  public class ProgressChromeClient extends WebChromeClient {
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
      // Once the fragment is detached, the dialog calls are skipped and only the default handling
      // runs.
      if (getActivity() == null) {
        super.onProgressChanged(view, newProgress);
      } else {
        // Progress below 98 shows the dialog and above 98 dismisses it, so 100 dismisses it, while
        // exactly 98 leaves it as it is.
        if (newProgress < 98) {
          ((MainFragmentActivity) getActivity()).showProgressDialog();
        }
        else if (newProgress > 98) {
          ((MainFragmentActivity) getActivity()).dismissProgressDialog();
        }

        super.onProgressChanged(view, newProgress);
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Both flags are set true in onResume and false here, so they are true only while this
    // fragment is in the foreground.
    MainFragmentActivity.isBackStackManaged = false;
    MainFragmentActivity.isPrimaryFragmentMode = false;
    cleanUp();
  }

  @Override
  public void onResume() {
    super.onResume();
    MainFragmentActivity.isBackStackManaged = true;
    MainFragmentActivity.isPrimaryFragmentMode = true;
  }

}
