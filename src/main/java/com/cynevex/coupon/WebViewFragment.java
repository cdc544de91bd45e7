/*
 * Hosts a WebView for a URL and an optional title assigned by the opener before display.
 * onCreateView wires a client that routes every navigation and a chrome client that closes the
 * shared progress dialog at a progress threshold. It then loads the URL, or backs out when the URL
 * is null. While resumed, the fragment sets two static flags on MainFragmentActivity and clears
 * them in onPause. goBackIfPossible steps back in the page history and cleanUp stops loading.
 */
package com.cynevex.coupon;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.cynevex.coupon.utils.AppPrefs;
import com.cynevex.coupon.utils.BaseFragment;

public class WebViewFragment extends BaseFragment {
    @Override
    public void cleanUp() {
        // Any Exception, such as one thrown when the activity is already gone, is swallowed so
        // cleanup does not propagate it.
        try {
            if (webView != null) {
                webView.stopLoading();
            }
            ((MainFragmentActivity) getActivity()).dismissProgressDialog();
        } catch (Exception ex) {

        }
    }

    WebView webView;
    AppPrefs helper;
    public String url;
    public String title;
    /**
     * When true, the dialog closes at progress above 58 instead of above 98; SectionsFragment sets
     * it.
     */
    public boolean dismissProgressEarly;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        helper = new AppPrefs(getActivity());
        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_webview, null);
        webView = (WebView) v.findViewById(R.id.webview);
        webView.setWebViewClient(new UrlWebViewClient());
        // Applied before loadUrl below, so these settings already hold for the first page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new ProgressChromeClient());
        ((MainFragmentActivity) getActivity()).bannerManager.hideAllRows();
        ((MainFragmentActivity) getActivity()).bannerManager.showBackButton();
        ((MainFragmentActivity) getActivity()).showProgressDialog();
        if (url != null) {
            webView.loadUrl(url);
        } else {
            // With no URL the fragment pops itself right after creation, after the progress dialog
            // has already been shown above.
            getActivity().onBackPressed();
        }
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        MainFragmentActivity.isBackStackManaged = false;
        MainFragmentActivity.isSimpleFragmentMode = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainFragmentActivity) getActivity()).hideOfferViews();
        getActivity().setTitle(title != null ? title : "");
        // True only while this fragment is resumed; onPause resets both flags to false.
        MainFragmentActivity.isBackStackManaged = true;
        MainFragmentActivity.isSimpleFragmentMode = true;
    }



    /**
     * Returns true when the WebView consumed a back step. The progress dialog is dismissed either
     * way while the fragment still has its activity.
     */
    public boolean goBackIfPossible(){
        if (getActivity() != null)
            ((MainFragmentActivity) getActivity()).dismissProgressDialog();
        // Requires onCreateView to have created webView.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return false;
        }
    }

    public class UrlWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (getActivity() != null) {
                // Store links open in an external app and this fragment closes. If no app handles
                // the intent, the page stays and says so.
                if (url.contains("market://") || url.contains("://play.google.com")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        getActivity().onBackPressed();
                    } catch (Exception ex) {
                        Toast.makeText(getActivity(), getString(R.string.something_wrong_msg), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Matches both http and https; a scheme such as tel: or mailto: takes the else
                    // branch.
                    if (url.startsWith("http")) {
                        ((MainFragmentActivity) getActivity()).showProgressDialog();
                        view.loadUrl(url);
                    } else {
                        // Starts the intent and closes the fragment. If no app accepts the link,
                        // the exception is swallowed and the page stays without a message, unlike
                        // the store branch.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                            getActivity().onBackPressed();
                        } catch (Exception ex) {

                        }
                    }
                }
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Steps back in the history when possible and closes the dialog before the toast.
            goBackIfPossible();
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "Cannot load this page", Toast.LENGTH_SHORT).show();
            }
        }
    }


    public class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(final WebView view, int newProgress) {
            // Dismiss the progress dialog once the page is (mostly) loaded
            if (dismissProgressEarly) {
                // Progress runs from 0 to 100, so >58 closes the dialog from 59 on, while >98
                // waits for 99 or 100. Each later callback dismisses again.
                if (newProgress > 58) {
                    if (getActivity() != null) {
                        ((MainFragmentActivity) getActivity()).dismissProgressDialog();
                    }
                }
            } else {
                if (newProgress > 98) {
                    if (getActivity() != null) {
                        ((MainFragmentActivity) getActivity()).dismissProgressDialog();
                    }
                }
            }

            super.onProgressChanged(view, newProgress);
        }
    }



}
