/*
 * Shows a web page in a WebView inside the main activity, keeping the activity's progress dialog
 * up while pages load and its banner rows hidden. The public flags, set before the view is
 * created, choose the first URL and how loading ends. Links to the app market leave the WebView
 * for an external viewer, while other links load in place. With finishOnLoad set, TimeoutTask
 * polls pageLoading on a background thread; a Handler clears that flag 9 seconds after the last
 * near-complete progress report, and the task then stops the page, shows an error and backs out,
 * unless a market link or onPause clears loadWatchActive first.
 */
package com.cynevex.coupon;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.cynevex.coupon.utils.AppPrefs;
import com.cynevex.coupon.utils.BaseFragment;

public class OfferWebFragment extends BaseFragment {

	/**
	 * When true, page completion starts the give-up timer instead of hiding the dialog, and
	 * goBackInHistory never navigates.
	 */
	public boolean finishOnLoad = false;
	/**
	 * Only read when loadInitialUrl is false; if this is true too, onCreateView loads no URL.
	 */
	public boolean useDefaultUrl;
	public boolean loadInitialUrl=false;
	public boolean historyJump;
	/**
	 * Set true by startLoadWatch and cleared only by timeoutRunnable; volatile because TimeoutTask
	 * reads it off the UI thread.
	 */
	private volatile boolean pageLoading;
	/**
	 * Keeps the TimeoutTask loop running; cleared by the watcher itself, by a market redirect, or
	 * by onPause.
	 */
	private volatile boolean loadWatchActive;
	private Handler handler;
	private Runnable timeoutRunnable;
	WebView webView;
	public String startUrl;
	private String pageTitle;
	AppPrefs prefs;
	
	TimeoutTask timeoutTask;
	
	class TimeoutTask extends AsyncTask<Void,Void,Void> {
		protected Void watchLoad(Void... params) {
			
			// Busy-waits until the load timer expires, then gives up on the page
			while (loadWatchActive && getActivity() != null) {
				// pageLoading turns false only once the 9-second timer fires, so this branch runs
				// at most once before the loop exits.
				if (!pageLoading) {
					loadWatchActive = false;
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							webView.stopLoading();
							((MainFragmentActivity)getActivity()).dismissProgressDialog();
							Toast.makeText(getActivity(), getString(R.string.something_wrong_msg), Toast.LENGTH_LONG).show();
							((MainFragmentActivity)getActivity()).onBackPressed();
						}
					});
				}
			}
			return null;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			return watchLoad(params);
		}

		
	}
	
	private void restartLoadTimer() {
		
		if (handler == null) {
			// Created on the calling thread, the UI thread when reached from onProgressChanged, so
			// timeoutRunnable runs there.
			handler = new Handler();
		}
		
		try {
			// Only the latest timer counts: reports at 0 s and 5 s clear pageLoading at 14 s, not
			// 9 s.
			handler.removeCallbacks(timeoutRunnable);
		} catch (Exception e) {}
		
		timeoutRunnable = new Runnable() {
			
			@Override
			public void run() {
				pageLoading = false;
			}
		};
		handler.postDelayed(timeoutRunnable, 9000);
	}
	
	private void startLoadWatch() {
		loadWatchActive = true;
		pageLoading = true;
		// A new watcher is started only when none is running: a paused fragment's one has ended.
		if (timeoutTask == null || timeoutTask.getStatus() == AsyncTask.Status.FINISHED) {
			timeoutTask = new TimeoutTask();
			timeoutTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Returns true only when it navigated back, which requires history and finishOnLoad being
	 * false.
	 */
	public boolean goBackInHistory() {
		boolean hadHistory = false;
		if (getActivity() != null)
			((MainFragmentActivity)getActivity()).dismissProgressDialog();
		if (webView.canGoBack() && !finishOnLoad) {
			if (historyJump) {
				WebBackForwardList backList = webView.copyBackForwardList();
				// This steps back to the first page rather than by one page.
				webView.goBackOrForward(-backList.getCurrentIndex());
			} else {
				webView.goBack();
			}
			hadHistory = true;
		}
		return hadHistory;
	}
	
	@Override
	public void cleanUp() {
		try {
			if (webView != null) {
				webView.stopLoading();
			} 
			((MainFragmentActivity)getActivity()).dismissProgressDialog();
		} catch (Exception e) {}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		prefs = new AppPrefs(getActivity());
		View root = getActivity().getLayoutInflater().inflate(R.layout.fragment_webview, null);
		webView = (WebView)root.findViewById(R.id.webview);
		// URLs are loaded before the WebView clients are set, so the first load starts with the
		// default clients.
		if(loadInitialUrl){
			webView.loadUrl(startUrl);
			if (finishOnLoad) {
				startLoadWatch();
			}
		} else if (!useDefaultUrl) {
			webView.loadUrl(prefs.getDefaultWebUrl());
		}
	    webView.setWebViewClient(new UrlLoadClient());
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.setWebChromeClient(new WebProgressClient());
	    ((MainFragmentActivity)getActivity()).showProgressDialog();
	    ( (MainFragmentActivity)getActivity()).bannerManager.hideAllRows();
	    ((MainFragmentActivity)getActivity()).bannerManager.showBackButton();
	    
	    if (pageTitle != null) {
	    	getActivity().setTitle(pageTitle);
	    }
	    
		return root;
	}
	
	
	
	public class UrlLoadClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //handle special android market intents
        	if (getActivity() != null) {
        
	        	// Market links are detected by substring, so any URL containing either text is
	        	// handed to an external viewer.
	        	if (url.contains("market://") || url.contains("://play.google.com")) {
	        		try {
	            		Intent intent = new Intent(Intent.ACTION_VIEW);
	                    intent.setData(Uri.parse(url));
	                    startActivity(intent);
	                    // These modes end once the market link opens, so the fragment is popped
	                    // and the watcher stopped before it can report a failure.
	                    if (finishOnLoad || historyJump) {
		        			getActivity().onBackPressed();
		        			loadWatchActive = false;
		        		}   
	            	} catch (Exception e) {
	            		Toast.makeText(getActivity(), getString(R.string.something_wrong_msg), Toast.LENGTH_LONG).show();
	            	}
	        	} else {		
	        		((MainFragmentActivity)getActivity()).showProgressDialog();
	        		
	                view.loadUrl(url);
	        	}
         	
        	}
            // Returning true stops the WebView loading the URL itself; non-market URLs are loaded
            // explicitly above.
            return true;
        }
		
		@Override
		/**
		 * If a URL cannot load due to connection, etc. Navigate back a page
		 * and show a notice.
		 */
		public void onReceivedError (WebView view, 
                int errorCode, 
                String description, 
                String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Steps back, or to the first page with historyJump, unless finishOnLoad is set or
			// there is no history.
			goBackInHistory();
			if (getActivity() != null) {
				Toast.makeText(getActivity(), "Cannot load this page", Toast.LENGTH_SHORT).show();
			}
		}
    }
	
	public class WebProgressClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int progress) {
    		// Above 98 percent counts as loaded; in finishOnLoad mode each such report restarts
    		// the 9-second timer.
    		if(progress>98 && !finishOnLoad) {
    			if (getActivity() != null) {
    				((MainFragmentActivity)getActivity()).dismissProgressDialog();
    			}
    		} else if (finishOnLoad && progress > 98) {
    			restartLoadTimer();
    		}
            super.onProgressChanged(view, progress);
        }
            
    };
    
	@Override
	public void onPause() {
		super.onPause();
		// These static flags hold only while this fragment is resumed; onResume sets them again.
		MainFragmentActivity.isBackStackManaged = false;
		MainFragmentActivity.isSecondaryFragmentMode = false;
		// Ends the TimeoutTask loop so a paused fragment never backs out of the activity.
		loadWatchActive = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		((MainFragmentActivity)getActivity()).hideOfferViews();
		MainFragmentActivity.isBackStackManaged = true;
		MainFragmentActivity.isSecondaryFragmentMode = true;
	}
	

}
