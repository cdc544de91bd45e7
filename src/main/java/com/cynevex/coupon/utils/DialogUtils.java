/*
 * Builds and shows the app's modal dialogs on an Activity context, and sends the two report
 * requests that the report dialog starts. Most dialogs inflate custom_alert into the
 * CustomDialog's content_frame, hide the second label, both edit fields and sometimes Cancel, and
 * reuse btChange as the confirming button; showOfferDialog builds its views in code instead.
 * showDigitsVerifyDialog stores its prefs, context and handler in static fields that
 * handleDigitsAuthResult reads later, so it must run first. The report senders show a progress
 * dialog, post through ApiClient, and turn the reply's status into a message, session-expired,
 * parse-error or no-internet dialog.
 */
package com.cynevex.coupon.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.digits.sdk.android.DigitsAuthButton;
import com.digits.sdk.android.av;
import com.cynevex.coupon.LoginActivity;
import com.cynevex.coupon.MainFragmentActivity;
import com.cynevex.coupon.MyApplication;
import com.cynevex.coupon.R;
import com.cynevex.coupon.RechargePayoutDialog;
import com.cynevex.coupon.session.SessionStarter;
import com.cynevex.coupon.services.ApiClient;
import com.cynevex.coupon.services.ResponseCallback;
import com.cynevex.coupon.view.CustomDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class DialogUtils {

	/**
	 * Returns null without showing anything when the context is null or its Activity is finishing;
	 * otherwise it returns the shown dialog. The listener l is the only handler on the OK button
	 * and nothing here dismisses the dialog, so l or the caller must dismiss the returned dialog;
	 * the back key also closes it because it is cancelable. The context must be an Activity, or
	 * the cast throws ClassCastException.
	 */
	public static CustomDialog showOfferDialog(final Context context, final String appName, final String mojo, OnClickListener l) {
		if ( context == null || ((Activity)context).isFinishing() ) return null;
		CustomDialog dialog;
		// The value is assigned through the class rather than this dialog and is not reset here,
		// so 0.80 stays on CustomDialog.dimAmount after this method returns.
		CustomDialog.dimAmount = 0.80f;
		dialog = new CustomDialog(context, LayoutParams.WRAP_CONTENT, R.color.white, false);
		dialog.setCancelable(true);
		dialog.applyStyle();
		// getDimension converts the dimension to pixels and the cast truncates it. The one value
		// is used as the panel's padding on all sides and as the bottom margin under each text
		// view.
		int padding = (int) context.getResources().getDimension(R.dimen.abc_text_size_title_material_toolbar);
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		// Right gravity places the wrap-content OK button at the right edge. The text views are
		// match-parent, so this gravity only moves the button.
		ll.setGravity(Gravity.RIGHT);
		ll.setPadding(padding, padding, padding, padding);
		((LinearLayout)dialog.findViewById(R.id.content_frame)).addView(ll, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		
		TextView tv_offer = new TextView(context);
		tv_offer.setText("Offer");
		tv_offer.setTextColor(Color.BLACK);
		tv_offer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f);
		LinearLayout.LayoutParams offerParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		offerParams.setMargins(0, 0, 0, padding);

		TextView tv_give = new TextView(context);
		// String.format fills the two %s slots in order, mojo first and then appName. For example,
		// mojo "50 MB" and appName "Maps" give "We will give you 50 MB of mobile data back for
		// using Maps app...". A null argument prints as null.
		tv_give.setText(String.format("We will give you %s of mobile data back for using %s app on 2G/3G/4G.", mojo, appName));
		tv_give.setTextColor(context.getResources().getColor(R.color.blue_shade3));
		tv_give.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
		LinearLayout.LayoutParams giveParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		giveParams.setMargins(0, 0, 0, padding);
		
		TextView tv_hint = new TextView(context);
		tv_hint.setText(String.format("Go ahead and use the %s app for 5 to 10 minutes and then come back to see how much free mobile data you got.", appName));
		tv_hint.setTextColor(context.getResources().getColor(R.color.gray_a));
		tv_hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
		LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		hintParams.setMargins(0, 0, 0, padding);

		Button btn_ok = new Button(context);
		btn_ok.setText("OK");
		btn_ok.setTextColor(Color.DKGRAY);
		btn_ok.setEms(5);
		// Reads one theme attribute into a TypedArray. getResourceId falls back to 0 when the
		// theme lacks the attribute, and setBackgroundResource(0) then leaves the button with no
		// background. recycle must come after the read, because the array may not be used
		// afterwards.
		TypedArray styledAttributes = context.obtainStyledAttributes(new int[]{ R.attr.selectableItemBackgroundBorderless });
		int backgroundRes = styledAttributes.getResourceId(0, 0);
		styledAttributes.recycle();
		btn_ok.setBackgroundResource(backgroundRes);
		btn_ok.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
		btn_ok.setOnClickListener(l);
		LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		// Children stack from top to bottom in this order: heading, offer text, hint, then the OK
		// button.
		ll.addView(tv_offer, offerParams);
		ll.addView(tv_give, giveParams);
		ll.addView(tv_hint, hintParams);
		ll.addView(btn_ok, okParams);

		dialog.show();
		return dialog;
	}
	
	
	/**
	 * Returns null when the context is null or finishing; otherwise it returns a three-item list.
	 * Index 0 is the shown CustomDialog, index 1 the OK button and index 2 the hidden Cancel
	 * button. The dialog is not cancelable and OK gets no listener here, so the caller must attach
	 * one that dismisses it, or the dialog stays open.
	 */
	public static ArrayList<Object> showInfoDialogWithResult(final Context context, final String msg){
		
		if ( context == null || ((Activity)context).isFinishing() ) return null;
		ArrayList<Object> results = null;
		
		CustomDialog customDialog = new CustomDialog(context, LayoutParams.WRAP_CONTENT, R.color.white, false);
		View view = ((Activity)context).getLayoutInflater().inflate(R.layout.custom_alert, null);
		((LinearLayout)customDialog.findViewById(R.id.content_frame)).addView(view);
		customDialog.setCancelable(false);
		customDialog.setTitle(context.getString(R.string.information));
		TextView tvoldpass = (TextView) customDialog.findViewById(R.id.tvoldpass);
		// msg is parsed as HTML, so markup such as <b> renders, and a literal < or & in plain text
		// must be escaped.
		tvoldpass.setText(Html.fromHtml(msg));
		tvoldpass.setGravity(Gravity.CENTER);
		((LinearLayout)tvoldpass.getParent()).setGravity(Gravity.CENTER);
		((TextView) customDialog.findViewById(R.id.tvnewpass)).setVisibility(View.GONE);
		((EditText) customDialog.findViewById(R.id.etoldPass)).setVisibility(View.GONE);
		((EditText) customDialog.findViewById(R.id.etnewPass)).setVisibility(View.GONE);
		Button btCancel = (Button) customDialog.findViewById(R.id.btCancel);
		btCancel.setVisibility(View.GONE);
		Button btOk = (Button) customDialog.findViewById(R.id.btChange);
		// The spaces around the OK label widen the button without any change to the layout.
		btOk.setText("   " + context.getString(R.string.ok) + "   ");
		
		customDialog.show();
		
		results = new ArrayList<Object>();
		results.add(customDialog);
		results.add(btOk);
		results.add(btCancel);
		
		return results;
	}
	
	/**
	 * Shows a non-cancelable warning whose only button logs the user out, so the only way out of
	 * it leaves the current Activity.
	 */
	public static void showSessionExpiredDialog(final Context context){
		if ( context == null || ((Activity)context).isFinishing() ) return;
		final CustomDialog customDialog = new CustomDialog(context, LayoutParams.WRAP_CONTENT, R.color.white, false);
		View view = ((Activity)context).getLayoutInflater().inflate(R.layout.custom_alert, null);
		((LinearLayout)customDialog.findViewById(R.id.content_frame)).addView(view);
		customDialog.setCancelable(false);
		customDialog.setTitle(context.getString(R.string.warning));
		TextView tvoldpass = (TextView) view.findViewById(R.id.tvoldpass);
		tvoldpass.setText(context.getString(R.string.session_expired_msg));
		tvoldpass.setGravity(Gravity.CENTER);
		((LinearLayout)tvoldpass.getParent()).setGravity(Gravity.CENTER);
		((TextView) view.findViewById(R.id.tvnewpass)).setVisibility(View.GONE);
		((EditText) view.findViewById(R.id.etoldPass)).setVisibility(View.GONE);
		((EditText) view.findViewById(R.id.etnewPass)).setVisibility(View.GONE);
		((Button) view.findViewById(R.id.btCancel)).setVisibility(View.GONE);
		Button btOk = (Button) view.findViewById(R.id.btChange);
		btOk.setText("   " + context.getString(R.string.ok) + "   ");
		btOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// commit writes the cleared email synchronously, before LoginActivity is started.
				// The Activity is finished after starting LoginActivity, so the back key does not
				// return here, and the dialog is dismissed last.
				SharedPreferences pref = context.getSharedPreferences("Login", Context.MODE_PRIVATE);
				Editor editor = pref.edit();
				editor.putString("email", "");
				editor.commit();

				context.startActivity(new Intent(context, LoginActivity.class));
				((Activity) context).finish();
				customDialog.dismiss();
			}
		});
		customDialog.show();
	}

	
	// State kept for the Digits verification result
	private static AppPrefs appPrefs;
	/**
	 * Replaced by every showDigitsVerifyDialog call, so only the latest dialog's handler is
	 * resumed. A null value makes handleDigitsAuthResult start a session instead of resuming an
	 * action.
	 */
	private static RechargePayoutDialog actionHandler;
	/**
	 * Holds the context given to the latest showDigitsVerifyDialog call. It is read only when
	 * actionHandler is null, to start the session.
	 */
	private static Context appContext;
	
	/**
	 * Returns without showing anything when the context is null or finishing. In that case the
	 * static fields keep the values from any earlier call.
	 */
	public static void showDigitsVerifyDialog(final Context context, final RechargePayoutDialog actionHandler, String msg){
		if ( context == null || ((Activity)context).isFinishing() ) return;
		AppPrefs prefs = new AppPrefs(context);
		final CustomDialog customDialog = new CustomDialog(context, LayoutParams.WRAP_CONTENT, R.color.white, false);
		View view = ((Activity)context).getLayoutInflater().inflate(R.layout.custom_alert, null);
		((LinearLayout)customDialog.findViewById(R.id.content_frame)).addView(view);
		customDialog.setCancelable(false);
		customDialog.setTitle(context.getString(R.string.information));
		TextView tvoldpass = (TextView) customDialog.findViewById(R.id.tvoldpass);
		tvoldpass.setText(msg);
		tvoldpass.setGravity(Gravity.CENTER);
		((LinearLayout)tvoldpass.getParent()).setGravity(Gravity.CENTER);
		((TextView) customDialog.findViewById(R.id.tvnewpass)).setVisibility(View.GONE);
		((EditText) customDialog.findViewById(R.id.etoldPass)).setVisibility(View.GONE);
		((EditText) customDialog.findViewById(R.id.etnewPass)).setVisibility(View.GONE);
		
		// These statics are set before show(), so by the time the user can press Verify, the
		// result handler sees this call's prefs, context and handler.
		DialogUtils.appPrefs = prefs;
		DialogUtils.appContext = context;
		DialogUtils.actionHandler = actionHandler;
		final DigitsAuthButton digitsAuthButton = (DigitsAuthButton) customDialog.findViewById(R.id.digit_auth_button);
		// The auth callback comes from the application object, which must be a MyApplication or
		// the cast throws ClassCastException.
		digitsAuthButton.setCallback( ((MyApplication) context.getApplicationContext()).getAuthCallback() );
		Button btCancel = (Button) customDialog.findViewById(R.id.btCancel);
		btCancel.setText(" " + context.getString(R.string.cancel) + " ");
		btCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				customDialog.dismiss();
				// With no handler, Cancel also finishes the hosting Activity. With a handler, only
				// the dialog closes and pendingAction is left as it was.
				if ( actionHandler == null ) ((Activity)context).finish();
			}
		});
		Button btVerify = (Button) customDialog.findViewById(R.id.btChange);
		btVerify.setText(" " + context.getString(R.string.verify) + " ");
		btVerify.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed first; performClick then runs the auth button's own
				// click handling as if the user had tapped it.
				customDialog.dismiss();
				digitsAuthButton.performClick();
			}
		});
		
		customDialog.show();
	}

	/**
	 * notBlockApp only picks the title: information when true, warning when false. In both cases
	 * OK just dismisses the non-cancelable dialog. For example, the report senders pass true and
	 * showParseError passes false.
	 */
	public static void showMessageDialog(final Context context, String msg, boolean notBlockApp){
		
		if ( context == null || ((Activity)context).isFinishing() ) return;
		final CustomDialog customDialog = new CustomDialog(context, LayoutParams.WRAP_CONTENT, R.color.white, false);
		View view = ((Activity)context).getLayoutInflater().inflate(R.layout.custom_alert, null);
		((LinearLayout)customDialog.findViewById(R.id.content_frame)).addView(view);
		customDialog.setCancelable(false);
		
		if ( notBlockApp ) customDialog.setTitle(context.getString(R.string.information));
		else customDialog.setTitle(context.getString(R.string.warning));
		
		TextView tvoldpass = (TextView) customDialog.findViewById(R.id.tvoldpass);
		tvoldpass.setText(msg);
		tvoldpass.setGravity(Gravity.CENTER);
		((LinearLayout)tvoldpass.getParent()).setGravity(Gravity.CENTER);
		((TextView) customDialog.findViewById(R.id.tvnewpass)).setVisibility(View.GONE);
		((EditText) customDialog.findViewById(R.id.etoldPass)).setVisibility(View.GONE);
		((EditText) customDialog.findViewById(R.id.etnewPass)).setVisibility(View.GONE);
		Button btCancel = (Button) customDialog.findViewById(R.id.btCancel);
		btCancel.setVisibility(View.GONE);
		Button btOk = (Button) customDialog.findViewById(R.id.btChange);
		btOk.setText("   " + context.getString(R.string.ok) + "   ");
		btOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				customDialog.dismiss();
			}
		});
		
		customDialog.show();
	}
	
	/**
	 * For a reply that could not be used: the server-error message as a warning.
	 */
	public static void showParseError(final Context context){
		// context.getString runs before showMessageDialog makes its null check, so the context
		// must not be null here.
		showMessageDialog(context, context.getString(R.string.server_error), false);
	}
	
	/**
	 * Shows the report form for one entry. report must hold app_name, mojo, date and id; the
	 * details path also reads missing_date and missing_time, and a missing key reaches the request
	 * as a null value. Sending a report casts the context to MainFragmentActivity.
	 */
	public static void showReportDialog(final Context context, final LinkedHashMap<String, String> report, final boolean missingRecharge){
		if ( context == null || ((Activity)context).isFinishing() ) return;
		// The prefs are built once here and captured by the Report handler, which uses them for
		// the request parameters.
		final AppPrefs appPrefs = new AppPrefs(context);
		final CustomDialog customDialog = new CustomDialog(context, 0.65f, R.color.white, false);
		View view = ((Activity)context).getLayoutInflater().inflate(R.layout.report_frag, null);
		((LinearLayout)customDialog.findViewById(R.id.content_frame)).addView(view);
		customDialog.setCancelable(true);
		customDialog.setTitle(context.getString(R.string.report));
		customDialog.applyStyle();
		
		TextView tv_mainTitle = (TextView) customDialog.findViewById(R.id.reportTitle);
		TextView tv_desc = (TextView) customDialog.findViewById(R.id.report_desc);
		TextView tv_cancel = (TextView) customDialog.findViewById(R.id.cancelTV);
		TextView tv_report = (TextView) customDialog.findViewById(R.id.reportTV);
		
		TextView tv_name = (TextView) customDialog.findViewById(R.id.nameTV);
		TextView tv_mojo = (TextView) customDialog.findViewById(R.id.mojoTV);
		TextView tv_date = (TextView) customDialog.findViewById(R.id.dateTV);
		
		final ToggleButton tb_deviceToggle = (ToggleButton) customDialog.findViewById(R.id.deviceDownloadedTB);
		final ToggleButton tb_mojoToggle = (ToggleButton) customDialog.findViewById(R.id.mojoDownloadTB);
		
		TableRow tr_deviceTR = (TableRow) customDialog.findViewById(R.id.deviceTR);
		TableRow tr_mojoTR = (TableRow) customDialog.findViewById(R.id.mojoTR);

		// When missingRecharge is true, both toggle rows are hidden and the lines are labelled as
		// a phone number and an amount. When it is false, the toggles are shown and the lines are
		// labelled as name and mojos.
		if (missingRecharge){
			tr_deviceTR.setVisibility(View.GONE);
			tr_mojoTR.setVisibility(View.GONE);

			tv_mainTitle.setText(R.string.missing_recharge);
			tv_name.setText(context.getString(R.string.ph_num) + " :  " + report.get("app_name"));
			// Concatenating the Spanned from Html.fromHtml with a String calls toString, so any
			// tags in mojo are stripped and their styling is lost; only the text remains.
			tv_mojo.setText(context.getString(R.string.amount) + " :  " + Html.fromHtml(report.get("mojo")));
			tv_date.setText(context.getString(R.string.date) + " :  " + report.get("date"));
			tv_desc.setText(R.string.report_recharge_msg);
		}
		else {
			tr_deviceTR.setVisibility(View.VISIBLE);
			tr_mojoTR.setVisibility(View.VISIBLE);

			tv_mainTitle.setText(R.string.missing_mojo);
			tv_name.setText(context.getString(R.string.name) + " :  " + report.get("app_name"));
			tv_mojo.setText(context.getString(R.string.mojos) + " :  " + Html.fromHtml(report.get("mojo")));
			tv_date.setText(context.getString(R.string.date) + " :  " + report.get("date"));
		}
		
		tv_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				customDialog.dismiss();
			}
		});
		
		tv_report.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (missingRecharge) {
					sendReportById(context, appPrefs, report.get("id"));
				} else {
					// The toggle states are written into the caller's map as "1" or "0" before
					// sending, so the map that was passed in is changed. For example, device on
					// and mojo off gives app_ever 1 and app_before 0.
					report.put("app_ever", (tb_deviceToggle.isChecked() ? "1" : "0") );
					report.put("app_before", (tb_mojoToggle.isChecked() ? "1" : "0") );
					sendReportWithDetails(context, appPrefs, report);
				}

				// Dismissing does not wait for the request. The reply arrives later and shows its
				// own dialog on the same context.
				customDialog.dismiss();
			}
		});
		
		customDialog.show();
	}
	
	/**
	 * Receives the Digits result after showDigitsVerifyDialog and stores a non-blank message and
	 * the digits id. With an actionHandler it resumes pendingAction: 1 submits the recharge, 2 the
	 * payout request, 3 the offer payout. Actions 2 and 3 run only when selectedPayout is set,
	 * and other values do nothing. Without a handler it starts a session on the stored context.
	 */
	public static void handleDigitsAuthResult(av result, String message) {
		
		result.e();
		
		// appPrefs is the static set by showDigitsVerifyDialog, so that method must have run
		// first. A null or blank message leaves any earlier stored auth message in place.
		if ( message != null && message.trim().length() > 0 )
			appPrefs.setAuthMessage(message);
		
		// Concatenating with an empty string turns whatever e() returns into its String form
		// before it is stored.
		appPrefs.setDigitsId("" + result.e());
		
		if ( actionHandler != null ) {
			
			// getClass() equality matches only RechargePayoutDialog itself, so an instance of a
			// subclass runs none of the actions.
			if ( actionHandler.getClass() == RechargePayoutDialog.class ) {
				
				RechargePayoutDialog rechargePayoutDialog = actionHandler;
				if ( rechargePayoutDialog.pendingAction == 1 ) {
					rechargePayoutDialog.submitRecharge();
				}
				else if ( rechargePayoutDialog.pendingAction == 2 ) {
					if ( rechargePayoutDialog.selectedPayout != null )
						rechargePayoutDialog.requestPayout(rechargePayoutDialog.selectedPayout);
				}
				else if ( rechargePayoutDialog.pendingAction == 3 ) {
					if ( rechargePayoutDialog.selectedPayout != null )
						rechargePayoutDialog.startPayout(rechargePayoutDialog.selectedPayout);
				}
			}
			
		}
		else {
			// appContext is the context from the latest verify dialog, which is not necessarily
			// the current screen.
			new SessionStarter().start(appContext);
		}
	}
	
	/**
	 * The dialog is not cancelable and its only button finishes the Activity, so once it is shown
	 * the user leaves the current screen.
	 */
	public static void showNoInternetDialog(final Context context){
		if ( context == null || ((Activity)context).isFinishing() ) return;
		final CustomDialog customDialog = new CustomDialog(context, LayoutParams.WRAP_CONTENT, R.color.white, false);
		View view = ((Activity)context).getLayoutInflater().inflate(R.layout.custom_alert, null);
		((LinearLayout)customDialog.findViewById(R.id.content_frame)).addView(view);
		customDialog.setCancelable(false);
		customDialog.setTitle(context.getString(R.string.warning));
		TextView tvoldpass = (TextView) customDialog.findViewById(R.id.tvoldpass);
		tvoldpass.setText(context.getString(R.string.internet_connection_msg));
		tvoldpass.setGravity(Gravity.CENTER);
		((LinearLayout)tvoldpass.getParent()).setGravity(Gravity.CENTER);
		((TextView) customDialog.findViewById(R.id.tvnewpass)).setVisibility(View.GONE);
		((EditText) customDialog.findViewById(R.id.etoldPass)).setVisibility(View.GONE);
		((EditText) customDialog.findViewById(R.id.etnewPass)).setVisibility(View.GONE);
		((Button) customDialog.findViewById(R.id.btCancel)).setVisibility(View.GONE);
		Button btOk = (Button) customDialog.findViewById(R.id.btChange);
		btOk.setText("   " + context.getString(R.string.ok) + "   ");
		btOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity) context).finish();
				customDialog.dismiss();
			}
		});
		customDialog.show();
	}

	/**
	 * Reports a missing recharge by id alone. The progress dialog is shown before the request and
	 * dismissed in the callback, so the context must be a MainFragmentActivity. LinkedHashMap
	 * keeps the parameters in insertion order.
	 */
	private static void sendReportById(final Context context, final AppPrefs appPrefs, final String id) {
		
		((MainFragmentActivity)context).showProgressDialog();
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("userId", appPrefs.getUserId());
		params.put("token", appPrefs.getToken());
		params.put("auth_token", appPrefs.getAuthToken());
		params.put("id", id);
		
		// The base URL and the report-recharge path are joined by plain concatenation, with no
		// separator added between them.
		String url = appPrefs.getBaseUrl() + appPrefs.getReportRechargePath();
		ApiClient.getInstance(context).sendRequest(url, params, new ResponseCallback() {
			@Override
			public void onResponse(String response) {
				
				if ( context == null ) return;
				Logger.log(response);
				// Status "2" means the session expired and forces a new login; "1" and every other
				// status show the server's message. A null response counts as no connection. A
				// JSON error shows the parse error, and all reach dismissProgressDialog.
				if ( response != null ){
					try {
						JSONObject jsonObject = new JSONObject(response);
						String status = jsonObject.getString("status");
						if (status.equals("1")) {
							showMessageDialog(context, jsonObject.optString("message"), true);
						} else if ( status.equals("2") ) {
							showSessionExpiredDialog(context);
						} else {
							showMessageDialog(context, jsonObject.optString("message"), true);
						}
					} catch (Exception e) {
						showParseError(context);
					}
				}
				else {
					DialogUtils.showNoInternetDialog(context);
				}

				((MainFragmentActivity)context).dismissProgressDialog();
			}
		});
	}
	
	/**
	 * Reports a missing mojo entry with every detail field plus the two toggle flags. Progress and
	 * reply handling match sendReportById, but the request goes to the report-mojo path.
	 */
	private static void sendReportWithDetails(final Context context, final AppPrefs appPrefs, final LinkedHashMap<String,String> data) {
		
		((MainFragmentActivity)context).showProgressDialog();
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("userId", appPrefs.getUserId());
		params.put("token", appPrefs.getToken());
		params.put("auth_token", appPrefs.getAuthToken());
		params.put("id", data.get("id"));
		params.put("app_name", data.get("app_name"));
		params.put("mojo", data.get("mojo"));
		// showReportDialog never fills missing_date or missing_time, so they must already be in
		// the caller's map. The date shown in the dialog comes from the separate date key.
		params.put("missing_date", data.get("missing_date"));
		params.put("missing_time", data.get("missing_time"));
		// showReportDialog put app_ever and app_before into data just before this call.
		params.put("app_ever", data.get("app_ever"));
		params.put("app_before", data.get("app_before"));

		String url = appPrefs.getBaseUrl() + appPrefs.getReportMojoPath();
		ApiClient.getInstance(context).sendRequest(url, params, new ResponseCallback() {
			@Override
			public void onResponse(String response) {
				
				if ( context == null ) return;
				Logger.log(response);
				if ( response != null ){
					try {
						JSONObject jsonObject = new JSONObject(response);
						// getString throws when status is absent, and the catch turns that into
						// the parse-error dialog. optString returns an empty message instead of
						// throwing.
						String status = jsonObject.getString("status");
						if (status.equals("1")) {
							showMessageDialog(context, jsonObject.optString("message"), true);
						} else if ( status.equals("2") ) {
							showSessionExpiredDialog(context);
						} else {
							showMessageDialog(context, jsonObject.optString("message"), true);
						}
					} catch (Exception e) {
						showParseError(context);
					}
				}
				else {
					DialogUtils.showNoInternetDialog(context);
				}

				((MainFragmentActivity)context).dismissProgressDialog();
			}
		});
	}
	
	/**
	 * Unlike most of the dialogs here, this one checks for neither a null nor a finishing context,
	 * and it never calls setCancelable.
	 */
	public static void showLogoutDialog(final Context context){
		final CustomDialog customDialog = new CustomDialog(context, LayoutParams.WRAP_CONTENT, R.color.white, false);
		View view = ((Activity)context).getLayoutInflater().inflate(R.layout.custom_alert, null);
		((LinearLayout)customDialog.findViewById(R.id.content_frame)).addView(view);
		customDialog.setTitle(context.getString(R.string.warning));
		final TextView tvoldpass = (TextView) customDialog.findViewById(R.id.tvoldpass);
		final TextView tvnewpass = (TextView) customDialog.findViewById(R.id.tvnewpass);
		tvnewpass.setVisibility(View.GONE);
		tvoldpass.setText(context.getString(R.string.want_logout_msg));
		final EditText etoldPass = (EditText) customDialog.findViewById(R.id.etoldPass);
		final EditText etnewPass = (EditText) customDialog.findViewById(R.id.etnewPass);
		etoldPass.setVisibility(View.GONE);
		etnewPass.setVisibility(View.GONE);
		final Button btChange = (Button) customDialog.findViewById(R.id.btChange);
		final Button btCancel = (Button) customDialog.findViewById(R.id.btCancel);
		btCancel.setText(context.getString(R.string.cancel));
		btChange.setText("  " + context.getString(R.string.ok) + "  ");
		// OK logs the user out as the session-expired dialog does: it clears the stored email,
		// opens LoginActivity and finishes this Activity. Cancel only dismisses the dialog.
		btChange.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences pref = context.getSharedPreferences("Login", Context.MODE_PRIVATE);
				Editor editor = pref.edit();
				editor.putString("email", "");
				editor.commit();
				context.startActivity(new Intent(context,LoginActivity.class));
				((Activity)context).finish();
				customDialog.dismiss();
			}
		});
		btCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				customDialog.dismiss();
			}
		});
		customDialog.show();
	}
	
}
