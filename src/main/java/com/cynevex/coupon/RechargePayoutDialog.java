package com.cynevex.coupon;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.CursorLoader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.b.c_2;
import com.b.a.b.c.b_2;
import com.b.a.b.d_2;
import com.digits.sdk.android.aa;
import com.cynevex.coupon.services.ApiClient;
import com.cynevex.coupon.services.ResponseCallback;
import com.cynevex.coupon.utils.AccountPicker;
import com.cynevex.coupon.utils.AppPrefs;
import com.cynevex.coupon.utils.AppRater;
import com.cynevex.coupon.utils.DialogUtils;
import com.cynevex.coupon.utils.Logger;
import com.cynevex.coupon.utils.PayoutOption;
import com.cynevex.coupon.utils.PermissionChecker;
import com.cynevex.coupon.utils.ResponseParser;
import com.cynevex.coupon.utils.TextStyler;
import com.cynevex.coupon.utils.ViewAnimator;
import com.cynevex.coupon.view.CustomDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance backs the recharge, wallet, data and payout dialogs. Each public entry point stores
 * its context and rebuilds userPrefs, appHelper and accountPicker, so view fields always refer to
 * the most recently built dialog. The context must be an Activity, and for most flows a
 * MainFragmentActivity.
 */
public class RechargePayoutDialog implements OnClickListener {
	public final String giftsType = "gifts";
	public final String rechargesType = "recharges";
	public final String selectAnyLabel = "Select Any";
	public final String countryLabel = "Country";
	public AccountPicker accountPicker;
	private Context context;
	public c_2 imageOptions;
	private AppPrefs userPrefs;
	public PayoutOption selectedPayout;
	private AppRater appHelper;

	/**
	 * Type of the last requested action (1 recharge, 2 payout, 3 offer payout)
	 */
	public int pendingAction = 0;

	/**
	 * Shows the dialog first and then creates userPrefs, appHelper and accountPicker before
	 * binding views. The tab and country handlers installed in initMainViews use them.
	 */
	public void showOtherPayouts(Context context) {
		this.context = context;
		CustomDialog builder = new CustomDialog(context, 0.6f, R.color.gray_e,
				true);
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		View contentView = inflater.inflate(R.layout.other_payout_layout,
				null);
		((LinearLayout) builder.findViewById(R.id.content_frame))
				.addView(contentView);
		builder.applyFullWidth();
		builder.show();
		userPrefs = new AppPrefs(context);
		appHelper = new AppRater(context);
		accountPicker = AccountPicker.create(this);
		// Initilize Main Views
		initMainViews(contentView);
	}

	/**
	 * The view fields bound here are reused by the coupon and OTP flows. The lists created here
	 * are the exact objects the adapters hold, so later updates must mutate them in place.
	 */
	private void initMainViews(View payoutView) {
		bindDialogViews(payoutView);
		giftcardTab = ((TextView) payoutView.findViewById(R.id.giftcardTV));
		productsTab = ((TextView) payoutView.findViewById(R.id.productsTV));
		giftcardLayout = ((LinearLayout) payoutView
				.findViewById(R.id.giftcardParentLL));
		productLayout = ((LinearLayout) payoutView
				.findViewById(R.id.productParentLL));
		productList = ((RecyclerView) payoutView.findViewById(R.id.productRV));
		LinearLayoutManager layoutManager = new LinearLayoutManager(context);
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		productList.setLayoutManager(layoutManager);

		giftcards = new ArrayList<LinkedHashMap<String, Object>>();
		filteredGiftcards = new ArrayList<LinkedHashMap<String, Object>>();
		countryCodes = new LinkedHashMap<String, String>();

		giftAdapter = new GiftOfferAdapter(filteredGiftcards);
		productList.setAdapter(giftAdapter);

		countrySpinner = ((Spinner) payoutView.findViewById(R.id.countrySp));
		// Building array adapter for it
		countryNames = new ArrayList<String>();
		countryAdapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_dropdown_item, countryNames);
		countrySpinner.setAdapter(countryAdapter);
		// Adding country selection listener
		countrySpinner.setOnItemSelectedListener(countrySelectListener);
		// Creating options for loading images
		imageOptions = new c_2.a_2().a(true).b(true)
				.c(true).a(new b_2(300))
				.a();

		// Intially cards will be loaded instead of products
		giftcardTab.setEnabled(false);

		// Adding click listener on tabs
		giftcardTab.setOnClickListener(tabClickListener);
		productsTab.setOnClickListener(tabClickListener);

		// Calling country loading sequence
		if (giftcards.size() <= 0 || AppPrefs.giftcardList.size() <= 0) {
			// giftcards was just replaced by an empty list, so this call always runs and every
			// opening of this dialog requests payout options again.
			loadCountries();
		}
	}

	/**
	 * A tab's enabled flag doubles as the selection marker: the tab being shown is disabled.
	 * countrySelectListener reads isEnabled() to decide which filter to run, so both flags must
	 * always be flipped together.
	 */
	OnClickListener tabClickListener = new OnClickListener() {

		@Override
		public void onClick(View tabView) {
			// Getting the tab id
			int clickedTab = tabView.getId();
			// If giftcards tab is clicked
			if (clickedTab == R.id.giftcardTV) {
				// Disabling click listener on giftcards tab
				giftcardTab.setEnabled(false);
				// Enabling click listener on products tab
				productsTab.setEnabled(true);
				// Setting visibility
				giftcardLayout.setVisibility(View.VISIBLE);
				productLayout.setVisibility(View.GONE);
				// Filtering cards for the selected country
				filterGiftcardsByCountry();
			} else if (clickedTab == R.id.productsTV) {
				// Enabling click listener on giftcards tab
				giftcardTab.setEnabled(true);
				// Disabling products tab click listener
				productsTab.setEnabled(false);
				// Setting visibility
				giftcardLayout.setVisibility(View.GONE);
				productLayout.setVisibility(View.VISIBLE);
				// Filtering products for the selected country
				filterProductsByCountry();
			}
		}
	};

	/**
	 * Keeps a card when its "country" equals the selected spinner item or is "Global", and the
	 * first PayoutOption's excludedCountries does not contain the selected name. For example, a
	 * "Global" card that excludes "India" is hidden when "India" is selected. Every card's "value"
	 * list must be non-empty, or get(0) throws. filteredGiftcards is emptied in place because
	 * giftAdapter holds that exact list.
	 */
	@SuppressWarnings("unchecked")
	private void filterProductsByCountry() {
		// Filtering only in case when product data is available
		if (giftcards.size() <= 0) {
			productList.setAdapter(null);
		} else {
			// Putting back the adapter removed above while no data had arrived
			if (productList.getAdapter() == null) {
				productList.setAdapter(giftAdapter);
			}
			// Filtering by country
			filteredGiftcards.removeAll(filteredGiftcards);
			// Looping around giftcards to find out items to show based on
			// selected country
			for (LinkedHashMap<String, Object> card : giftcards) {
				// Checking for every card that its country type is the one
				// selected or global
				if (card.get("country").equals(countrySpinner.getSelectedItem())
						|| card.get("country").equals("Global")) {
					// Skipping cards that exclude the selected country
					if (!((ArrayList<PayoutOption>) card.get("value")).get(0).excludedCountries
							.contains(countrySpinner.getSelectedItem()
									.toString())) {
						filteredGiftcards.add(card);
					}
				}
			}
			// Updating the list now
			giftAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Rebuilds the shared static AppPrefs.visibleGiftcards with the same country, "Global" and
	 * exclusion rules used for products. It then re-inflates one row per visible card into
	 * giftcardLayout.
	 */
	@SuppressWarnings("unchecked")
	private void filterGiftcardsByCountry() {
		AppPrefs.visibleGiftcards.removeAll(AppPrefs.visibleGiftcards);
		// Looping around giftcards to find out items to show based on selected
		// country
		for (LinkedHashMap<String, Object> card : AppPrefs.giftcardList) {
			// Checking for every card that its country type is the one selected
			// or global
			if (card.get("country").equals(countrySpinner.getSelectedItem()
					.toString()) || card.get("country").equals("Global")) {
				// Skipping cards that exclude the selected country
				if (!((ArrayList<PayoutOption>) card.get("value")).get(0).excludedCountries
						.contains(countrySpinner.getSelectedItem().toString())) {
					// Finally adding this to the list now
					AppPrefs.visibleGiftcards.add(card);
				}
			}
		}
		// Checking for already open view to remove
		if (giftcardLayout != null) {
			// Old rows are removed first. Otherwise the rows of the previous country would stay
			// above the new ones, because addGiftcardRow only appends.
			if (giftcardLayout.getChildCount() > 0) {
				// Removing already inflated layouts
				giftcardLayout.removeAllViews();
				// Refreshing the layout
				giftcardLayout.refreshDrawableState();
			}
		}
		for (LinkedHashMap<String, Object> card : AppPrefs.visibleGiftcards) {
			addGiftcardRow(card);
		}
	}

	/**
	 * Requests payout options with the user's credentials. The parser fills the gift card data and
	 * countryCodes, and the spinner list is rebuilt from those keys.
	 */
	private void loadCountries() {
		final AppPrefs userPrefs = new AppPrefs(context);
		// Initilizing map to send data
		Map<String, String> postData = new LinkedHashMap<String, String>();
		postData.put("userId", userPrefs.getUserId());
		postData.put("token", userPrefs.getToken());
		postData.put("auth_token", userPrefs.getAuthToken());
		// Executing service call
		ApiClient.getInstance(context).post(
				userPrefs.getBaseUrl() + userPrefs.getPayoutOptionsPath(), postData,
				new ResponseCallback() {

					@Override
					public void onResponse(String serverResponse) {

						if (context != null) {
							// Check if there was response from server
							if (serverResponse == null) {
								// Showing empty response error
								DialogUtils.showNoInternetDialog(context);
							} else {
								// Creating response parser to parse response
								ResponseParser responseParser = new ResponseParser();

								// The parser receives this instance. After status "1", the spinner
								// list is rebuilt from countryCodes keys in their LinkedHashMap
								// insertion order. countryNames is cleared and refilled in place
								// because countryAdapter holds that same list object; assigning a
								// new list would leave the spinner on the old one.
								responseParser.parsePayoutOptions(context, serverResponse, RechargePayoutDialog.this);
								// Checking if error parsing response
								if (responseParser.status.equals("2")) {
									// Showing error parsing response
									DialogUtils.showParseError(context);
								} else {
									// returning loaded data as map
									if (responseParser.status.equals("1")) {
										// Clearing former array
										countryNames.removeAll(countryNames);
										// Initilizing set with data
										Set<String> keyset = countryCodes
												.keySet();
										// Setting set data into array
										countryNames.addAll(keyset);
										// Notifiying adapter for new changes to
										// reflect on spinner
										countryAdapter.notifyDataSetChanged();
									} else {
										// Getting the error that has occured
										String message = userPrefs.getServerMessage();
										// Showing default error or exit dialog
										DialogUtils.showMessageDialog(context,
												message,false);
									}
								}
							}
						}
					}
				});
	}

	/**
	 * Only the "giftcard" pay mode is handled here. Any other mode shows the update-app message,
	 * and a balance below option.price shows the insufficient-balance message. The context must be
	 * a MainFragmentActivity.
	 */
	public void startPayout(final PayoutOption option) {
		// Removing the loading dialog
		((MainFragmentActivity) context).dismissProgressDialog();
		// Checking user has enough mojo to use this payout option
		if (Float.parseFloat(userPrefs.getBalance()) >= option.price) {
			// Requesting giftcard now after confirming about user's mojo
			// password
			if (option.payMode.equals("giftcard")) {
				// Building dialog to show verification process
				final CustomDialog payoutDialog = new CustomDialog(context, ViewGroup.LayoutParams.WRAP_CONTENT,
						R.color.white, false);
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();
				View payoutView = inflater.inflate(R.layout.password_change,
						null);
				((LinearLayout) payoutDialog.findViewById(R.id.content_frame))
						.addView(payoutView);
				// Applying the relevant title
				payoutDialog.setTitle(context
						.getString(R.string.payment_details));
				// Obtaining references of all the sub-views inside verify
				// dialog
				((EditText) payoutDialog.findViewById(R.id.etoldPass))
						.setVisibility(View.GONE);
				((TextView) payoutDialog.findViewById(R.id.tvoldpass))
						.setVisibility(View.GONE);
				final EditText passField = (EditText) payoutDialog
						.findViewById(R.id.etnewPass);
				final TextView newPassLabelView = (TextView) payoutDialog
						.findViewById(R.id.tvnewpass);
				// Changing field hint and label text
				newPassLabelView.setText(context
						.getString(R.string.enter_mojo_password));
				// Getting reference to the buttons
				final Button changePassBtn = (Button) payoutDialog
						.findViewById(R.id.btChange);
				Button cancelBtn = (Button) payoutDialog
						.findViewById(R.id.btCancel);
				// Changing dialog yes button text
				changePassBtn.setText(context
						.getString(R.string.payout));
				// Applying lister for verify button
				changePassBtn.setOnClickListener(new OnClickListener() {

					// An empty password is refused, unless the hidden field was prefilled with "1"
					// because no password is set.
					@Override
					public void onClick(View v) {
						// Check if user has entered something in password
						if (!passField.getText().toString().equals("")) {
							// Adding data to be sent
							Map<String, String> postData = new LinkedHashMap<String, String>();
							postData.put("userId", userPrefs.getUserId());
							postData.put("token", userPrefs.getToken());
							postData.put("auth_token", userPrefs.getAuthToken());
							postData.put("pay_mode", option.payMode);
							postData.put("goalType", option.goalType);
							postData.put("password", passField.getText()
									.toString());
							postData.put("goalId", option.goalId + "");
							postData.put("emailVerified", userPrefs.getEmailVerified());
							postData.put("mailVerifedCode", userPrefs.getMailVerifiedCode());
							postData.put("mobile_verified",userPrefs.getMobileVerified());
							postData.put("mobile_code", userPrefs.getMobileCode());
							// Calling webAPI
							submitPayoutRequest(postData);
							// Dismissing the dialog
							payoutDialog.dismiss();
						} else {
							// Showing a warning msg to user
							Toast.makeText(context,
									context.getString(R.string.enter_valid_password),
									Toast.LENGTH_LONG).show();
						}
					}
				});
				// Handler for cancel button of options dialog
				cancelBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Dismissing the dialog
						payoutDialog.dismiss();
					}
				});
				// Now checking user pass is set or not
				if (userPrefs.isPasswordSet()) {
					// Showing the verification dialog
					payoutDialog.show();
				} else {
					// Now setting pass block hidden field value to as 1
					// Changing title value
					((TextView) payoutDialog.findViewById(R.id.dialogTitle))
							.setText(context.getString(R.string.information));
					// Setting the value to be sent for blocking pass
					newPassLabelView.setText(context
							.getString(R.string.want_payout));
					// No password is set, so the hidden field holds "1". The non-empty check in
					// the Payout button handler then passes, and "1" is posted as the password
					// value.
					passField.setText("1");
					passField.setVisibility(View.GONE);
					// And finally opening the dialog
					payoutDialog.show();
				}
			} else {
				// Showing default error or exit dialog
				DialogUtils
						.showMessageDialog(context,
								context.getString(R.string.update_app_avail_service_msg),true);
			}
		} else {
			// Showing default error or exit dialog
			DialogUtils.showMessageDialog(context,
					context.getString(R.string.sufficient_mojo_msg),false);
		}
	}

	public ArrayList<LinkedHashMap<String, Object>> giftcards;
	private GiftOfferAdapter giftAdapter;
	private Spinner countrySpinner, operatorSpinner, acharyaCircleSpinner,
			acharyaOperatorSpinner;
	private LinearLayout giftcardLayout, productLayout;
	private ArrayAdapter<String> countryAdapter;
	public LinkedHashMap<String, String> countryCodes;
	private boolean firstLoad = true;
	private TextView giftcardTab, productsTab;
	private RecyclerView productList;
	public ArrayList<LinkedHashMap<String, Object>> filteredGiftcards;
	private ArrayList<String> countryNames;
	private boolean otpSent;
	public TextView newPassLabel, oldPassLabel, mobileLabel;
	private TextView countryCodeView, circleLabel;
	public EditText oldPassField, newPassField;
	public Button submitButton, cancelButton;
	private EditText passwordField, mobileField, amountField, intMobileField;
	private ArrayList<RechargeValue> rechargeValues;
	private ArrayList<Operator> operators;
	private RechargeValueAdapter rechargeValueAdapter;
	private OperatorAdapter operatorAdapter;
	private TableRow acharyaCircleRow, amountRow, intNumberRow;
	private String pendingMobile;
	public TextView titleLabel;
	public TableRow otpRow;

	/**
	 * Binds the password-change layout of the payouts dialog, which the OTP step repurposes:
	 * oldPassField becomes the mobile field and newPassField the password or OTP field.
	 */
	private void bindDialogViews(View payoutView) {
		titleLabel = (TextView) payoutView.findViewById(R.id.dialogTitle);
		otpRow = (TableRow) payoutView.findViewById(R.id.otpTR);
		mobileLabel = (TextView) payoutView
				.findViewById(R.id.mobileTV);
		oldPassLabel = (TextView) payoutView.findViewById(R.id.tvoldpass);
		oldPassLabel.setGravity(Gravity.CENTER);
		((LinearLayout) oldPassLabel.getParent()).setGravity(Gravity.CENTER);
		oldPassField = (EditText) payoutView.findViewById(R.id.etoldPass);
		// Phone keypad with at most 10 characters, since this field carries the payout mobile
		// number.
		oldPassField.setInputType(InputType.TYPE_CLASS_PHONE);
		oldPassField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				10) });
		newPassLabel = (TextView) payoutView.findViewById(R.id.tvnewpass);
		newPassLabel.setVisibility(View.GONE);
		newPassField = (EditText) payoutView.findViewById(R.id.etnewPass);
		newPassField.setVisibility(View.GONE);
		// Plain text by default. showVerificationStep switches it to masked input for the password
		// and back to plain text for the OTP.
		newPassField.setInputType(InputType.TYPE_CLASS_TEXT);
		cancelButton = (Button) payoutView.findViewById(R.id.btCancel);
		submitButton = (Button) payoutView.findViewById(R.id.btChange);
		submitButton.setText(context.getString(R.string.submit));
		cancelButton.setText(context.getString(R.string.cancel));
	}

	/**
	 * Requests the data plans and builds the plan dialog only on status "1".
	 */
	private void showDataConversionDialog(final MainFragmentActivity activity) {
		activity.showProgressDialog();
		final AppPrefs prefs = new AppPrefs(activity);
		Map<String, String> postData = new LinkedHashMap<String, String>();
		postData.put("userId", prefs.getUserId());
		postData.put("token", prefs.getToken());
		postData.put("auth_token", prefs.getAuthToken());

		ApiClient.getInstance(activity).post(
				prefs.getBaseUrl() + prefs.getDataPlansPath(), postData,
				new ResponseCallback() {

					@Override
					public void onResponse(String serverResponse) {
						JSONObject jsonRootObject;
						if (activity != null) {
							if (serverResponse != null) {

								// Check if response was successfull

								try {
									// Converting string response to json
									// object
									jsonRootObject = new JSONObject(
											serverResponse);

									String status = jsonRootObject
											.getString("status");
									// Status "1" builds the plan dialog, "2" is a parse error, and
									// any other status shows "message". A missing message throws
									// and is only logged.
									if (status.equals("1")) {
										try {
											JSONArray plans = jsonRootObject
													.optJSONArray("response");
											ArrayList<JSONObject> planItems = new ArrayList<JSONObject>();
											// A missing "response" array makes plans null. The
											// loop then throws into the inner catch and no dialog
											// is shown.
											for (int i = 0; i < plans.length(); i++) {
												planItems.add(plans
														.getJSONObject(i));
											}
											CustomDialog dialog = new CustomDialog(
													activity, 0.78f,
													R.color.white, true);
											LayoutInflater inflater = activity
													.getLayoutInflater();
											View contentView = inflater
													.inflate(
															R.layout.wallet_layout,
															null);
											((LinearLayout) dialog
													.findViewById(R.id.content_frame))
													.addView(contentView);
											// Hiding the exclamatory view from
											// dialog
											dialog.findViewById(R.id.exlamatoryIV)
													.setVisibility(View.GONE);
											dialog.findViewById(R.id.rechargeBtnRL)
													.setVisibility(View.GONE);
											dialog.setTitle(context
													.getString(R.string.data));
											// Setting up data balance on it
											TextView amountTV = (TextView) contentView
													.findViewById(R.id.amountTV);
											amountTV.setText(prefs.getDataBalance()
													+ " MB");
											TextView walletMsg = (TextView) contentView
													.findViewById(R.id.walletMsgTV);
											walletMsg.setLineSpacing(2, 1);
											walletMsg.setTextSize(
													TypedValue.COMPLEX_UNIT_SP, 14);
											walletMsg.setGravity(Gravity.CENTER);
											walletMsg
													.setText("Your data is converted in Rupees here. Once converted it will show in your wallet. You can recharge your number with any amount.");
											LinearLayout dataLayout = ((LinearLayout) dialog.findViewById(R.id.dataPlanLL));
											dataLayout.setVisibility(View.VISIBLE);
											for (int i = 0; i < planItems.size(); i++) {
												addDataPlanRow(activity, dataLayout ,planItems.get(i), dialog);
											}
											// The progress dialog is dismissed before the plan
											// dialog is shown. The call after the status branches
											// dismisses it on every other path.
											activity.dismissProgressDialog();
											// Showing final dialog to the user
											dialog.show();
										} catch (Exception e) {
											// Ignoring malformed plan data
										}
									} else if (status.equals("2")) {
										// Showing error parsing response
										DialogUtils.showParseError(activity);
									} else {
										// Fetching the error message that is
										// sent
										// from server
										String message = jsonRootObject
												.getString("message");
										// Showing default error or exit dialog
										DialogUtils
												.showMessageDialog(activity, message,true);

									}
								} catch (Exception e) {
									Logger.error(e
											.getMessage());
								}
							} else {
								// Showing some other problem occured
								DialogUtils.showNoInternetDialog(activity);
							}
							activity.dismissProgressDialog();
						}
					}
				});
	}

	/**
	 * Posts a verified OTP for an mrupee payout.
	 */
	private void submitMrupeeRequest(Map<String, String> postData) {
		// Calling webAPI
		((MainFragmentActivity) context).showProgressDialog();
		ApiClient
				.getInstance(context)
				.post(
						userPrefs.getBaseUrl()
								+ userPrefs.getMrupeePath(),
						postData, new ResponseCallback() {

							@Override
							public void onResponse(String serverResponse) {
								// A null response means no reply from the server. Status codes
								// follow the same scheme as the other payout calls: "2" parse
								// error, "3" session end, anything else shows the server message.
								if (serverResponse == null) {
									try {
										DialogUtils.showNoInternetDialog(context);
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									// Creating response parser to parse response
									final ResponseParser parser = new ResponseParser();
									parser.parse(serverResponse, context);
									// Checking if response is successfull
									otpRow.setVisibility(View.GONE);
									if (parser.status
											.equals("2")) {
										// Showing default error or exit dialog
										((MainFragmentActivity) context)
												.dismissProgressDialog();
										DialogUtils.showParseError(context);
									} else if (parser.status
											.equals("3")) {
										// Logging the user out
										DialogUtils.showMessageDialog(
												context,
												userPrefs
														.getServerMessage(),true);
										// Login type "1" clears the picked account name, "2" makes
										// the aa.b().c() call, and any other type only shows the
										// message.
										if (userPrefs
												.getLoginType().equals(
														"1")) {
											accountPicker.accountName = null;
										} else if (userPrefs
												.getLoginType().equals(
														"2")) {
											aa.b()
													.c();
										}
									} else {
										((MainFragmentActivity) context)
												.dismissProgressDialog();
										// Fetching complete response string
										String message = userPrefs
												.getServerMessage();

										// Showing custom dialog to show the
										// error message to user
										ArrayList<Object> errorDialogData = DialogUtils
												.showInfoDialogWithResult(context,
														message);
										final Dialog dialog = (Dialog) errorDialogData
												.get(0);
										// Getting reference to the ok button
										Button okButton = (Button) errorDialogData
												.get(1);
										okButton.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View okView) {
												// The pending number becomes the saved payout mobile
												// only on status "1", and only once the user taps
												// OK.
												if (parser.status
														.equals("1")) {
													userPrefs
															.setPayoutMobile(pendingMobile);
												}
												// Reset so the next showVerificationStep starts
												// again from the mobile and password form.
												otpSent = false;
												dialog.dismiss();
											}
										});
									}
								}

								((MainFragmentActivity) context)
										.dismissProgressDialog();
							}
						});
	}

	/**
	 * Posts to the same payout path as submitPayoutRequest. Here a status "1" reply means an OTP
	 * was sent to the given mobile.
	 */
	private void requestPayoutOtp(final PayoutOption option,
			Map<String, String> postData) {
		// Calling webAPI
		((MainFragmentActivity) context).showProgressDialog();
		ApiClient
				.getInstance(context)
				.post(
						userPrefs.getBaseUrl()
								+ userPrefs.getPayoutPath(),
						postData, new ResponseCallback() {

							@Override
							public void onResponse(String serverResponse) {
								if (serverResponse == null) {
									try {
										DialogUtils.showNoInternetDialog(context);
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									// Creating response parser to parse response
									final ResponseParser parser = new ResponseParser();
									// otpRow is hidden on every parsed response before the status
									// is examined. It is reopened only through
									// showVerificationStep.
									parser.parse(serverResponse, context);
									// Checking if response is successfull
									otpRow.setVisibility(View.GONE);
									if (parser.status
											.equals("2")) {
										// Showing default error or exit dialog
										DialogUtils.showParseError(context);
									} else if (parser.status
											.equals("3")) {
										// Logging the user out
										DialogUtils.showMessageDialog(
												context,
												userPrefs
														.getServerMessage(),true);
										if (userPrefs
												.getLoginType().equals(
														"1")) {
											accountPicker.accountName = null;
										} else if (userPrefs
												.getLoginType().equals(
														"2")) {
											aa.b()
													.c();
										}
									} else {
										// Now checking if otp was sent
										if (parser.status
												.equals("1")) {
											// Only status "1" means an OTP was sent. The OK button
											// below checks otpSent when tapped and then reopens
											// the verification step in OTP mode.
											otpSent = true;
										}
										// Fetching complete response string
										String message = userPrefs
												.getServerMessage();


										// Showing custom dialog to show the
										// error message to user
										ArrayList<Object> errorDialogData = DialogUtils
												.showInfoDialogWithResult(context,
														message);
										final Dialog dialog = (Dialog) errorDialogData
												.get(0);
										// Getting reference to the ok button
										Button okButton = (Button) errorDialogData
												.get(1);
										okButton.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View okView) {
												// Read at tap time, so it reflects the status of
												// this response.
												if (otpSent) {
													// Calling method that
													// shows otp related
													// dialog
													showVerificationStep(option);

												}
												dialog.dismiss();
											}
										});
									}
								}

								((MainFragmentActivity) context)
										.dismissProgressDialog();
							}
						});
	}

	/**
	 * Sets the context and userPrefs itself, because the data flow skips the other entry points.
	 */
	public void showDataPlans(MainFragmentActivity activity) {
		// Assigning passed context to temp
		context = activity;
		// Instantiating service helper
		userPrefs = new AppPrefs(context);
		showDataConversionDialog(activity);
	}

	/**
	 * showDataBalance picks the data balance in MB; otherwise the wallet balance and minimum
	 * balance are shown.
	 */
	public void showWalletDialog(Context context, boolean showDataBalance) {
		// Assigning passed context to temp
		this.context = context;
		// Building the other dialog
		final CustomDialog walletDialog = new CustomDialog(context, ViewGroup.LayoutParams.WRAP_CONTENT,
				R.color.white, true);
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		View contentView = inflater.inflate(R.layout.wallet_layout, null);
		((LinearLayout) walletDialog.findViewById(R.id.content_frame))
				.addView(contentView);
		walletDialog.show();
		// Instantiating service helper
		userPrefs = new AppPrefs(context);
		appHelper = new AppRater(context);
		accountPicker = AccountPicker.create(this);
		// Setting up the dialog
		// Getting reference to the respective widgets
		TextView amountTV = (TextView) walletDialog
				.findViewById(R.id.amountTV);
		TextView rechargeTV = (TextView) walletDialog
				.findViewById(R.id.rechargeTV);
		TextView walletMsg = (TextView) walletDialog
				.findViewById(R.id.walletMsgTV);
		// Check if showing data balance or wallet balance
		if (showDataBalance) {
			// Changing title value
			walletDialog.setTitle(this.context
					.getString(R.string.data));
			// Setting the balance
			amountTV.setText(userPrefs.getDataBalance()
					+ " MB");
			walletMsg
					.setText("You must have minimum 100 MB to redeem data balance to your wallet.");
		} else {
			// Changing title value
			walletDialog.setTitle(this.context
					.getString(R.string.wallet));
			// Setting up amount and mojo pic on it
			amountTV.setText(Html.fromHtml(userPrefs.getBalanceText()));
			walletMsg
					.setText("You need to have a minimum balance of Rs "
							+ userPrefs.getMinimumBalance() + " in your wallet to recharge.");
		}
		// Setting up the listener for recharge button
		rechargeTV.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The recharge link only closes the dialog.
				walletDialog.dismiss();
			}
		});
		// Styling amount text view before showing it to the user
		TextStyler.styleAmount(amountTV, this.context);
	}

	/**
	 * The balance text in the title is read from userPrefs when the dialog is set up.
	 */
	public void showRechargeDialog(Context context, String number) {
		// Assigning passed context to temp
		this.context = context;
		// Now building recharge dialog
		final CustomDialog rechargeDialog = new CustomDialog(context, ViewGroup.LayoutParams.WRAP_CONTENT,
				R.color.white, true);
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		View contentView = inflater.inflate(R.layout.recharge_layout, null);
		((LinearLayout) rechargeDialog.findViewById(R.id.content_frame))
				.addView(contentView);
		rechargeDialog.show();

		// Instantiating service helper
		userPrefs = new AppPrefs(context);
		appHelper = new AppRater(context);
		accountPicker = AccountPicker.create(this);

		// Obtaining refereces of all sub-views
		setupRechargeDialog(contentView, rechargeDialog);
	}

	private void setupRechargeDialog(View rechargeView, final Dialog rechargeDialog) {
		// Applying name and balance on the dialog
		rechargeDialog.setTitle("Recharge<br><br><big>"
				+ userPrefs.getBalanceText() + "</big>");
		// Checking if user has already set the mojo pass or not
		if (userPrefs.isPasswordSet()) {
			// Making sure it is of type visible
			((TableRow) rechargeView.findViewById(R.id.passwordTR))
					.setVisibility(View.VISIBLE);
		} else {
			// Else hiding the password field in layout
			((TableRow) rechargeView.findViewById(R.id.passwordTR))
					.setVisibility(View.GONE);
		}
		// Setting up the respective listener to it
		((TextView) rechargeView.findViewById(R.id.rechargeTV))
				.setOnClickListener(this);
		((TextView) rechargeView.findViewById(R.id.otherPayoutsTV))
				.setOnClickListener(this);
		((ImageView) rechargeView.findViewById(R.id.pickContactIV))
				.setOnClickListener(this);
		passwordField = ((EditText) rechargeView
				.findViewById(R.id.mojoPasswordET));
		mobileField = ((EditText) rechargeView.findViewById(R.id.mobileNumET));
		amountField = ((EditText) rechargeView.findViewById(R.id.amountET));
		operatorSpinner = (Spinner) rechargeView.findViewById(R.id.operatorSP);
		acharyaCircleSpinner = (Spinner) rechargeView
				.findViewById(R.id.acharyaCircleSP);
		acharyaOperatorSpinner = (Spinner) rechargeView
				.findViewById(R.id.acharyaOperatorSP);
		acharyaCircleRow = (TableRow) rechargeView.findViewById(R.id.acharyaCircleTR);
		circleLabel = (TextView) rechargeView.findViewById(R.id.circleTV);
		amountRow = (TableRow) rechargeView.findViewById(R.id.amountTR);
		intNumberRow = (TableRow) rechargeView.findViewById(R.id.intNumberTR);
		countryCodeView = (TextView) rechargeView.findViewById(R.id.intCountryCodeTV);
		intMobileField = (EditText) rechargeView.findViewById(R.id.intMobileNumET);
		rechargeValues = new ArrayList<RechargeValue>();
		operators = new ArrayList<Operator>();
		operatorAdapter = new OperatorAdapter(operators);
		rechargeValueAdapter = new RechargeValueAdapter(rechargeValues);
		// Checking if operator field should be visible or not
		if (userPrefs.isAcharyaRecharge()) {
			// Three mutually exclusive layouts: acharya (circle and acharya operator spinners plus
			// the mobile field), international (amount fields and operator list from the server),
			// and the default domestic operator spinner with the mobile field.
			acharyaCircleRow.setVisibility(View.VISIBLE);
			acharyaOperatorSpinner.setVisibility(View.VISIBLE);
			mobileField.setVisibility(View.VISIBLE);
			operatorSpinner.setVisibility(View.GONE);
			intNumberRow.setVisibility(View.GONE);
		} else if (userPrefs.isInternationalRecharge()) {
			// In international mode the circle row holds the recharge values for the chosen
			// operator.
			showAmountFields();
		} else {
			intNumberRow.setVisibility(View.GONE);
			acharyaCircleRow.setVisibility(View.GONE);
			acharyaOperatorSpinner.setVisibility(View.GONE);
			operatorSpinner.setVisibility(View.VISIBLE);
			mobileField.setVisibility(View.VISIBLE);
		}
		// Setting OnClick listener on other payouts option
		((TextView) rechargeView.findViewById(R.id.otherPayoutsTV))
				.setOnClickListener(new OnClickListener() {

					// This replaces the listener set to this instance above, so tapping "other
					// payouts" closes the recharge dialog and opens the payouts dialog instead of
					// reaching onClick.
					@Override
					public void onClick(View otherPayoutsView) {
						// Dismissing the current dialog
						rechargeDialog.dismiss();
						// Opening up other payouts dialog
						showOtherPayouts(context);
					}
				});
	}

	@SuppressWarnings("unchecked")
	private void addGiftcardRow(LinkedHashMap<String, Object> card) {
		ArrayList<PayoutOption> cardOptions = (ArrayList<PayoutOption>) card
				.get("value");
		View rowView = ((Activity) context).getLayoutInflater().inflate(
				R.layout.custom_giftcard_row, null);
		ViewPager payoutPager = (ViewPager) rowView
				.findViewById(R.id.payoutPager);
		payoutPager.setPageMargin((int) context.getResources().getDimension(
				R.dimen.abc_action_bar_default_padding_material));
		payoutPager.setAdapter(new PayoutPagerAdapter(cardOptions));
		TextView nameTV = (TextView) rowView.findViewById(R.id.giftcardNameTV);
		ImageView cardImage = (ImageView) rowView
				.findViewById(R.id.giftcardImgIV);
		d_2.a().a((String) card.get("imgUrl"), cardImage, imageOptions);
		nameTV.setText(Html.fromHtml((String) card.get("name")));
		giftcardLayout.addView(rowView);
	}

	/**
	 * Repurposes the circle row as the amount picker and puts the operator list in
	 * operatorSpinner. The typed amount row is hidden because the amount comes from the selected
	 * value.
	 */
	private void showAmountFields() {
		// The circle row holds the recharge values for international numbers
		circleLabel.setText(context.getString(R.string.amount));
		acharyaCircleRow.setVisibility(View.VISIBLE);
		operatorSpinner.setVisibility(View.VISIBLE);
		amountRow.setVisibility(View.GONE);
		acharyaOperatorSpinner.setVisibility(View.GONE);
		mobileField.setVisibility(View.GONE);
		intNumberRow.setVisibility(View.VISIBLE);
		operatorSpinner.setAdapter(operatorAdapter);
		acharyaCircleSpinner.setAdapter(rechargeValueAdapter);
		operatorSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View itemView,
					int position, long id) {
				// Position 0 is the placeholder. The old values are cleared before loading, so
				// values of the previously chosen operator are not offered.
				if (position > 0) {
					rechargeValues.removeAll(rechargeValues);
					rechargeValueAdapter.notifyDataSetChanged();
					// Loading recharge values for the selected operator
					loadRechargeValues();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Operators are loaded once per list. A filled list is reused when the amount fields are
		// shown again.
		if (operators != null && operators.size() == 0) {
			loadOperators();
		}
	}

	/**
	 * Fills operators from the server and sets the number prefix. Status "0" shows the message,
	 * "2" a parse error, and a non-"ok" inner status shows a toast.
	 */
	private void loadOperators() {
		Map<String, String> postData = new LinkedHashMap<String, String>();
		postData.put("userId", userPrefs.getUserId());
		postData.put("token", userPrefs.getToken());
		postData.put("auth_token", userPrefs.getAuthToken());
		ApiClient.getInstance(context).post(
				userPrefs.getBaseUrl() + userPrefs.getOperatorsPath(), postData,
				new ResponseCallback() {

					@Override
					public void onResponse(String serverResponse) {
						if (context != null) {
							if (serverResponse == null) {
								try {
									DialogUtils.showNoInternetDialog(context);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								try {
									JSONObject jsonRootObject = new JSONObject(
											serverResponse);
									String serverMessage = jsonRootObject
											.optString("message");
									String status = jsonRootObject
											.optString("status");
									if (status.equals("2")) {
										DialogUtils.showParseError(context);
									} else if (status.equals("0")) {
										DialogUtils.showMessageDialog(context,
												serverMessage, false);
									} else if (status.equals("1")) {
										String prefix = jsonRootObject
												.optString("prefix");
										countryCodeView.setText(prefix);
										// Only the "+91" prefix limits the international number to
										// 10 characters.
										if (prefix.equals("+91")) {
											intMobileField
													.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
															10) });
										}
										JSONObject operatorResponse = jsonRootObject
												.getJSONObject("operator_data")
												.getJSONObject("response");
										if (operatorResponse.getString("status")
												.equalsIgnoreCase("ok")) {
											JSONArray operatorArray = operatorResponse
													.getJSONArray("operators");
											// Operators are cleared in place because
											// operatorAdapter holds this list. The placeholder is
											// re-added first, so it stays at index 0.
											operators.removeAll(operators);
											rechargeValues.removeAll(rechargeValues);
											// Placeholder shown as first spinner entry
											Operator placeholder = new Operator();
											placeholder.name = "Select Any";
											operators.add(placeholder);
											for (int i = 0; i < operatorArray
													.length(); i++) {
												JSONObject operatorObject = operatorArray
														.getJSONObject(i);
												Operator operator = new Operator();
												operator.id = operatorObject
														.getString("id");
												operator.name = operatorObject
														.getString("name");
												operator.countryId = operatorObject
														.getString("country_id");
												operator.checkMobileAccepted = operatorObject
														.getString("check_mobile_accepted");
												operators.add(operator);
											}
											operatorAdapter.notifyDataSetChanged();
											rechargeValueAdapter
													.notifyDataSetChanged();
										} else {
											Toast.makeText(
													context,
													"Currently recharge service is not available.",
													Toast.LENGTH_LONG).show();
										}
									}
								} catch (Exception e) {
									// Ignoring malformed operator data
								}
							}
						}
					}
				});
	}

	/**
	 * Loads the values for the operator at the spinner's current position. The progress dialog is
	 * dismissed after any reply while context is set.
	 */
	private void loadRechargeValues() {
		((MainFragmentActivity) context).showProgressDialog();
		int selectedPosition = operatorSpinner.getSelectedItemPosition();
		Map<String, String> postData = new LinkedHashMap<String, String>();
		postData.put("userId", userPrefs.getUserId());
		postData.put("token", userPrefs.getToken());
		postData.put("auth_token", userPrefs.getAuthToken());
		// The spinner position indexes operators directly, since operatorAdapter serves that same
		// list.
		postData.put("operator_id", operators.get(selectedPosition).id);
		ApiClient.getInstance(context).post(
				userPrefs.getBaseUrl() + userPrefs.getRechargeValuesPath(),
				postData, new ResponseCallback() {

					@Override
					public void onResponse(String serverResponse) {
						if (context != null) {
							if (serverResponse == null) {
								try {
									DialogUtils.showNoInternetDialog(context);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								try {
									JSONObject jsonRootObject = new JSONObject(
											serverResponse);
									String serverMessage = jsonRootObject
											.optString("message");
									String status = jsonRootObject
											.optString("status");
									if (status.equals("2")) {
										DialogUtils.showParseError(context);
									} else if (status.equals("0")) {
										DialogUtils.showMessageDialog(context,
												serverMessage, false);
									} else if (status.equals("1")) {
										JSONObject valueResponse = jsonRootObject
												.getJSONObject("recharge_value")
												.getJSONObject("response");
										if (valueResponse.getString("status")
												.equalsIgnoreCase("ok")) {
											JSONArray valueArray = valueResponse
													.getJSONArray("values");
											rechargeValues.removeAll(rechargeValues);
											for (int i = 0; i < valueArray
													.length(); i++) {
												JSONObject valueObject = valueArray
														.getJSONObject(i);
												RechargeValue value = new RechargeValue();
												value.operatorId = valueObject
														.getString("operator_id");
												value.checkMobileAccepted = valueObject
														.getString("check_mobile_accepted");
												value.operatorCurrency = valueObject
														.getString("operator_currency");
												value.operatorValue = valueObject
														.getString("operator_value");
												rechargeValues.add(value);
											}
											rechargeValueAdapter
													.notifyDataSetChanged();
										} else {
											Toast.makeText(
													context,
													"Currently recharge service is not available.",
													Toast.LENGTH_LONG).show();
										}
									}
								} catch (Exception e) {
									// Ignoring malformed recharge value data
								}
							}
							((MainFragmentActivity) context)
									.dismissProgressDialog();
						}
					}
				});
	}

	/**
	 * Adds one row per plan to planLayout. Redeem works only when the plan's MB does not exceed the
	 * data balance.
	 */
	private void addDataPlanRow(final MainFragmentActivity activity, LinearLayout planLayout, final JSONObject item, final Dialog dialog) {
		View rowView = activity.getLayoutInflater().inflate(
				R.layout.custom_data_plan_row, null);
		// An empty "data_in_mb" counts as 0 MB. A non-numeric value throws and is swallowed by the
		// caller's catch, so no dialog appears. Example: plan 500 MB with balance 300 is greyed
		// with no redeem handler; plan 300 MB with balance 300 is redeemable, since equal counts.
		int data;
		if ((item.optString("data_in_mb")).equals("")) {
			data = 0;
		} else {
			data = Integer.parseInt(item.optString("data_in_mb"));
		}
		// Getting user's data balance
		final int balance = Integer.parseInt(userPrefs.getDataBalance());
		TextView dataTV, amountTV, redeemTV;
		dataTV = (TextView) rowView.findViewById(R.id.dataTV);
		amountTV = (TextView) rowView.findViewById(R.id.amountTV);
		redeemTV = (TextView) rowView.findViewById(R.id.redeemTV);
		// Setting the details
		dataTV.setText(data + " MB");
		String amount = item.optString("data_price");
		// A currency symbol of "mojo" (any case) or an empty one shows the coin icon and the bare
		// price. Any other symbol is prefixed and rendered as HTML.
		if (userPrefs.getCurrencySymbol().equalsIgnoreCase(
				"mojo")
				|| userPrefs.getCurrencySymbol().equals("")) {
			amountTV.setCompoundDrawablesWithIntrinsicBounds(activity
							.getResources().getDrawable(
									R.drawable.menu_coin), null,
					null, null);
			amountTV.setText(amount);
		} else {
			amountTV.setText(Html.fromHtml(userPrefs
					.getCurrencySymbol()
					+ " "
					+ amount));
		}
		// Checking if data plan is containing viable amount or not
		if (data > balance) {
			// Removing the redeem text as the plan is too large
			redeemTV.setVisibility(View.INVISIBLE);
			// Applying gray color to text view
			dataTV.setTextColor(activity.getResources().getColor(
					R.color.gray_d));
			amountTV.setTextColor(activity.getResources().getColor(
					R.color.gray_d));
		} else {
			// Redemption is possible, adding onclick listener
			redeemTV.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Calling method that handles redemption
					redeemDataPlan(activity, item.optString("id"), dialog);
				}
			});
		}
		// Adding row as a view to layout now
		planLayout.addView(rowView);
	}

	/**
	 * Redeems the plan with the given id. The plan dialog closes only on status "1".
	 */
	private void redeemDataPlan(final MainFragmentActivity activity,
			String dataPlanId, final Dialog dialog) {
		// Showing dialog
		activity.showProgressDialog();
		final AppPrefs prefs = new AppPrefs(activity);
		Map<String, String> postData = new LinkedHashMap<String, String>();
		postData.put("userId", prefs.getUserId());
		postData.put("token", prefs.getToken());
		postData.put("auth_token", prefs.getAuthToken());
		postData.put("plan_id", dataPlanId);
		// Calling method to send data
		ApiClient.getInstance(activity).post(
				prefs.getBaseUrl() + prefs.getRedeemDataPath(), postData,
				new ResponseCallback() {

					@Override
					public void onResponse(String serverResponse) {
						JSONObject jsonRootObject;

						if (activity != null) {
							if (serverResponse != null) {

								// Check if response was successfull
								try {
									// Converting string response to json
									// object
									jsonRootObject = new JSONObject(
											serverResponse);

									// Checking server has sent the status label
									// or not
									String status = jsonRootObject
											.getString("status");
									// On success, both the main and the data balance come from
									// this response before the views are refreshed. The plan
									// dialog then closes.
									if (status.equals("1")) {
										// Updating balance of prefs now
										prefs.setBalance(jsonRootObject
												.optString("main_balance"));
										prefs.setDataBalance(jsonRootObject
												.optString("total_data"));
										// Refershing views
										activity.refreshBalanceViews();
										// Removing dialog
										activity.dismissProgressDialog();
										// Removing dialog
										dialog.dismiss();
										Toast.makeText(
												activity,
												"Congratulations you have successfully redeemed data to your main balance.",
												Toast.LENGTH_LONG).show();
									} else if (status.equals("2")) {
										// Showing error parsing response
										DialogUtils.showParseError(activity);
									} else {
										// Fetching the error message that is
										// sent
										// from server
										String message = jsonRootObject
												.getString("message");
										// Showing default error or exit dialog
										DialogUtils
												.showMessageDialog(activity, message,true);
									}
								} catch (Exception e) {
									Logger.error(e
											.getMessage());
								}
							} else {
								// Showing some other problem occured
								DialogUtils.showNoInternetDialog(activity);
							}
							// Removing dialog
							activity.dismissProgressDialog();
						}
					}
				});
	}

	/**
	 * Requires context and userPrefs from an earlier entry point, with context being a
	 * MainFragmentActivity. The balance must be at least option.price; equal is enough. Branches
	 * in order: payMode "paypal", goalType "Paytm", payMode "giftcard", payMode "coupon", and
	 * anything else shows the update-app message.
	 */
	public void requestPayout(final PayoutOption option) {
		if (context != null) {
			// Removing the loading dialog
			((MainFragmentActivity) context).dismissProgressDialog();
			// Checking user has enough mojo to use this payout option
			if (Float.parseFloat(userPrefs.getBalance()) >= option.price) {
				// IF this payout is paypal
				if (option.payMode.equals("paypal")) {
					// Building dialog to show verification process
					final CustomDialog payoutDialog = new CustomDialog(context,
							ViewGroup.LayoutParams.WRAP_CONTENT, R.color.white, false);
					LayoutInflater inflater = ((Activity) context)
							.getLayoutInflater();
					View payoutView = inflater.inflate(
							R.layout.password_change, null);
					((LinearLayout) payoutDialog
							.findViewById(R.id.content_frame))
							.addView(payoutView);
					// Applying the relevant title
					payoutDialog.setTitle(context
							.getString(R.string.payment_details));
					// Obtaining references of all the sub-views inside verify
					// dialog
					final EditText emailField = (EditText) payoutDialog
							.findViewById(R.id.etoldPass);
					final EditText passField = (EditText) payoutDialog
							.findViewById(R.id.etnewPass);
					final TextView newPassLabelView = (TextView) payoutDialog
							.findViewById(R.id.tvnewpass);
					final TextView oldPassLabelView = (TextView) payoutDialog
							.findViewById(R.id.tvoldpass);
					// Changing field hint and label text
					oldPassLabelView.setText(context
							.getString(R.string.paypal_email));
					// Changing input type of email to only email type
					emailField.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					// With no password set, this field is hidden and stays "", so an empty
					// password is posted.
					passField.setText("");
					emailField.setText(userPrefs.getPayoutEmail());
					newPassLabelView.setText(context
							.getString(R.string.mojo_password));
					// Getting reference to the buttons
					final Button changePassBtn = (Button) payoutDialog
							.findViewById(R.id.btChange);
					Button cancelBtn = (Button) payoutDialog
							.findViewById(R.id.btCancel);
					// Changing dialog yes button text
					changePassBtn.setText(context
							.getString(R.string.payout));
					// Unlike the giftcard branch, this branch has no empty-password check in its
					// button handler.
					if (!userPrefs.isPasswordSet()) {
						// Hiding label if password is not set
						newPassLabelView.setVisibility(View.GONE);
						// Hiding edit text field if password is not set
						passField.setVisibility(View.GONE);
					}

					changePassBtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Adding data to be sent
							Map<String, String> postData = new LinkedHashMap<String, String>();
							postData.put("userId", userPrefs.getUserId());
							postData.put("token", userPrefs.getToken());
							postData.put("auth_token", userPrefs.getAuthToken());
							postData.put("pay_mode", option.payMode);
							postData.put("paypal_email", emailField.getText()
									.toString());
							postData.put("password", passField.getText()
									.toString());
							postData.put("goalType", option.goalType);
							postData.put("goalId", option.goalId + "");
							postData.put("emailVerified", userPrefs.getEmailVerified());
							postData.put("mailVerifedCode", userPrefs.getMailVerifiedCode());
							postData.put("mobile_verified",userPrefs.getMobileVerified());
							postData.put("mobile_code", userPrefs.getMobileCode());
							// Calling webAPI
							submitPayoutRequest(postData);
							// Dismissing the dialog
							payoutDialog.dismiss();
						}
					});
					// Handler for cancel button of options dialog
					cancelBtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Dismissing the dialog
							payoutDialog.dismiss();
						}
					});
					// Showing the verification dialog
					payoutDialog.show();
				} else if (option.goalType.equals("Paytm")) {
					// Building dialog to show verification process
					final CustomDialog payoutDialog = new CustomDialog(context,
							ViewGroup.LayoutParams.WRAP_CONTENT, R.color.white, false);
					LayoutInflater inflater = ((Activity) context)
							.getLayoutInflater();
					View payoutView = inflater.inflate(
							R.layout.password_change, null);
					((LinearLayout) payoutDialog
							.findViewById(R.id.content_frame))
							.addView(payoutView);
					// Applying the relevant title
					payoutDialog.setTitle(context
							.getString(R.string.payment_details));
					// Obtaining references of all the sub-views inside verify
					// dialog
					payoutDialog.findViewById(R.id.etoldPass).setVisibility(
							View.GONE);
					payoutDialog.findViewById(R.id.paytmSpl).setVisibility(
							View.VISIBLE);
					final EditText paytmField = (EditText) payoutDialog
							.findViewById(R.id.etoldPassPaytm);
					final EditText passField = (EditText) payoutDialog
							.findViewById(R.id.etnewPass);
					final TextView newPassLabelView = (TextView) payoutDialog
							.findViewById(R.id.tvnewpass);
					final TextView oldPassLabelView = (TextView) payoutDialog
							.findViewById(R.id.tvoldpass);
					// Changing field hint and label text
					oldPassLabelView.setText(context
							.getString(R.string.paytm_email));
					// Changing input type of email to only email type
					paytmField.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					passField.setText("");
					paytmField.setText(userPrefs.getPayoutEmail());
					newPassLabelView.setText(context
							.getString(R.string.mojo_password));
					// Getting reference to the buttons
					final Button changePassBtn = (Button) payoutDialog
							.findViewById(R.id.btChange);
					Button cancelBtn = (Button) payoutDialog
							.findViewById(R.id.btCancel);
					// Changing dialog yes button text
					changePassBtn.setText(context
							.getString(R.string.payout));
					if (!userPrefs.isPasswordSet()) {
						// Hiding label if password is not set
						newPassLabelView.setVisibility(View.GONE);
						// Hiding edit text field if password is not set
						passField.setVisibility(View.GONE);
					}
					final TextView numberView = (TextView) payoutDialog
							.findViewById(R.id.numberTV);
					paytmField.addTextChangedListener(new TextWatcher() {

						@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
							// StringUtils.isNumeric is true only for a non-empty run of digits.
							// "9876543210" shows numberView, while "", "+91..." or an email hides
							// it.
							if (StringUtils.isNumeric(s)) {
								numberView.setVisibility(View.VISIBLE);
							} else {
								numberView.setVisibility(View.GONE);
							}
						}

						@Override
						public void beforeTextChanged(CharSequence s,
								int start, int count, int after) {

						}

						@Override
						public void afterTextChanged(Editable s) {

						}
					});
					changePassBtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Adding data to be sent
							Map<String, String> postData = new LinkedHashMap<String, String>();
							postData.put("userId", userPrefs.getUserId());
							postData.put("token", userPrefs.getToken());
							postData.put("auth_token", userPrefs.getAuthToken());
							// pay_mode is fixed to "paytm" here rather than option.payMode.
							postData.put("pay_mode", "paytm");
							// The Paytm number or email is posted under the "paypal_email" key.
							postData.put("paypal_email", paytmField.getText()
									.toString());
							postData.put("password", passField.getText()
									.toString());
							postData.put("goalType", option.goalType);
							postData.put("goalId", option.goalId + "");
							postData.put("emailVerified", userPrefs.getEmailVerified());
							postData.put("mailVerifedCode", userPrefs.getMailVerifiedCode());
							postData.put("mobile_verified",userPrefs.getMobileVerified());
							postData.put("mobile_code", userPrefs.getMobileCode());
							// Calling webAPI
							submitPayoutRequest(postData);
							// Dismissing the dialog
							payoutDialog.dismiss();
						}
					});
					// Handler for cancel button of options dialog
					cancelBtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Dismissing the dialog
							payoutDialog.dismiss();
						}
					});
					// Showing the verification dialog
					payoutDialog.show();
				} else if (option.payMode.equals("giftcard")) {
					// Requesting giftcard now after confirming about user's
					// mojo
					// password
					// Building dialog to show verification process
					final CustomDialog payoutDialog = new CustomDialog(context,
							ViewGroup.LayoutParams.WRAP_CONTENT, R.color.white, false);
					LayoutInflater inflater = ((Activity) context)
							.getLayoutInflater();
					View payoutView = inflater.inflate(
							R.layout.password_change, null);
					((LinearLayout) payoutDialog
							.findViewById(R.id.content_frame))
							.addView(payoutView);
					// Applying the relevant title
					payoutDialog.setTitle(context
							.getString(R.string.payment_details));
					// Obtaining references of all the sub-views inside verify
					// dialog
					((EditText) payoutDialog.findViewById(R.id.etoldPass))
							.setVisibility(View.GONE);
					((TextView) payoutDialog.findViewById(R.id.tvoldpass))
							.setVisibility(View.GONE);
					final EditText passField = (EditText) payoutDialog
							.findViewById(R.id.etnewPass);
					final TextView newPassLabelView = (TextView) payoutDialog
							.findViewById(R.id.tvnewpass);
					// Changing field hint and label text
					newPassLabelView.setText(context
							.getString(R.string.enter_mojo_password));
					// Getting reference to the buttons
					final Button changePassBtn = (Button) payoutDialog
							.findViewById(R.id.btChange);
					Button cancelBtn = (Button) payoutDialog
							.findViewById(R.id.btCancel);
					// Changing dialog yes button text
					changePassBtn.setText(context
							.getString(R.string.payout));
					// Applying lister for verify button
					changePassBtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Check if user has entered something in password
							if (!passField.getText().toString().equals("")) {
								// Adding data to be sent
								Map<String, String> postData = new LinkedHashMap<String, String>();
								postData.put("userId", userPrefs.getUserId());
								postData.put("token", userPrefs.getToken());
								postData.put("auth_token", userPrefs.getAuthToken());
								postData.put("pay_mode", option.payMode);
								postData.put("goalType", option.goalType);
								postData.put("password", passField.getText()
										.toString());
								postData.put("goalId", option.goalId + "");
								postData.put("emailVerified", userPrefs.getEmailVerified());
								postData.put("mailVerifedCode", userPrefs.getMailVerifiedCode());
								postData.put("mobile_verified",userPrefs.getMobileVerified());
								postData.put("mobile_code", userPrefs.getMobileCode());
								// Calling webAPI
								submitPayoutRequest(postData);
								// Dismissing the dialog
								payoutDialog.dismiss();
							} else {
								// Showing a warning msg to user
								Toast.makeText(
										context,
										context.getString(R.string.enter_valid_password),
										Toast.LENGTH_LONG).show();
							}
						}
					});
					// Handler for cancel button of options dialog
					cancelBtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Dismissing the dialog
							payoutDialog.dismiss();
						}
					});
					// Now checking user pass is set or not
					if (userPrefs.isPasswordSet()) {
						// Showing the verification dialog
						payoutDialog.show();
					} else {
						// Now setting pass block hidden field value to as 1
						// Changing title value
						((TextView) payoutDialog
								.findViewById(R.id.dialogTitle))
								.setText(context
										.getString(R.string.information));
						// Setting the value to be sent for blocking pass
						newPassLabelView.setText(context
								.getString(R.string.want_payout));
						// Same rule as in startPayout: "1" lets the non-empty check pass while the
						// field is hidden, and it is what gets posted as the password.
						passField.setText("1");
						passField.setVisibility(View.GONE);
						// And finally opening the dialog
						payoutDialog.show();
					}
				} else if (option.payMode.equals("coupon")) {
					// titleLabel and the views used by showVerificationStep come from
					// bindDialogViews. showOtherPayouts must have run on this instance first.
					titleLabel.setText(context
							.getString(R.string.coupon_payout));
					showVerificationStep(option);
				} else {
					// Showing default error or exit dialog
					DialogUtils
							.showMessageDialog(context,
									context.getString(R.string.update_app_avail_service_msg),true);
				}
			} else {
				// Showing default error or exit dialog
				DialogUtils.showMessageDialog(context,
						context.getString(R.string.sufficient_mojo_msg),false);
			}
		}
	}

	/**
	 * Shared by the PayPal, Paytm and giftcard flows. Status "2" shows a parse error, "3" ends the
	 * session, and any other status shows the server message in a dismiss-only dialog.
	 */
	private void submitPayoutRequest(Map<String, String> postData) {
		// Calling webAPI
		if (context != null) {
			((MainFragmentActivity) context).showProgressDialog();
		}
		ApiClient
				.getInstance(context)
				.post(
						userPrefs.getBaseUrl()
								+ userPrefs.getPayoutPath(),
						postData, new ResponseCallback() {

							@Override
							public void onResponse(String serverResponse) {
								if (context != null) {
									if (serverResponse == null) {
										try {
											DialogUtils.showNoInternetDialog(context);
										} catch (Exception e) {
											e.printStackTrace();
										}
									} else {
										// Creating response parser to parse response
										ResponseParser parser = new ResponseParser();
										parser.parse(serverResponse, context);
										// Checking if response is successfull
										if (parser.status
												.equals("2")) {
											// Showing default error or exit
											// dialog
											DialogUtils.showParseError(context);
										} else if (parser.status
												.equals("3")) {
											// Logging the user out
											DialogUtils.showMessageDialog(
													context,
													userPrefs
															.getServerMessage(),true);
											if (userPrefs
													.getLoginType()
													.equals("1")) {
												accountPicker.accountName = null;
											} else if (userPrefs
													.getLoginType()
													.equals("2")) {
												aa.b()
														.c();
											}
										} else {
											// Fetching complete response string
											String message = userPrefs
													.getServerMessage();

											// Showing custom dialog to show the
											// error message to user
											ArrayList<Object> errorDialogData = DialogUtils
													.showInfoDialogWithResult(context,
															message);
											final Dialog dialog = (Dialog) errorDialogData
													.get(0);
											// Getting reference to the ok button
											Button okButton = (Button) errorDialogData
													.get(1);
											okButton.setOnClickListener(new OnClickListener() {

												@Override
												public void onClick(View okView) {
													dialog.dismiss();
												}
											});
										}
									}

									((MainFragmentActivity) context)
											.dismissProgressDialog();
								}
							}
						});
	}

	/**
	 * Reuses the password-change views bound in bindDialogViews as an OTP form and has two modes.
	 * With otpSent false, it asks for mobile (oldPassField) and password (newPassField) and
	 * requests an OTP. With otpSent true, it asks for the OTP in newPassField and posts it with
	 * pendingMobile. otpRow is the form's row, bound in bindDialogViews.
	 */
	private void showVerificationStep(final PayoutOption option) {
		// Showing previously blocked otp verification row

		otpRow.setVisibility(View.VISIBLE);

		// Hiding another layout
		mobileLabel.setVisibility(View.GONE);

		newPassField.setText("");
		oldPassField.setText("");
		// otpSent is true only after a status "1" from requestPayoutOtp, and it is cleared when
		// the OK button of a verification result dialog is tapped.
		if (otpSent) {
			newPassLabel.setText(context.getString(R.string.enter_recieved_otp));
			mobileLabel.setText(context.getString(
					R.string.mobile_hash) + pendingMobile);
			newPassField.setHint(context.getString(R.string.six_digit_otp));
			// Setting input type in the password field
			newPassField.setInputType(InputType.TYPE_CLASS_TEXT);
			// The OTP is typed as visible text.
			newPassField.setVisibility(View.VISIBLE);
			newPassLabel.setVisibility(View.VISIBLE);
			mobileLabel.setVisibility(View.VISIBLE);
			oldPassField.setVisibility(View.GONE);
			oldPassLabel.setVisibility(View.GONE);
		} else {
			newPassLabel.setText(context
					.getString(R.string.mojo_password));
			oldPassField.setHint(context.getString(
					R.string.ten_digit_mob));
			newPassField.setHint(context.getString(
					R.string.mojo_password));
			// Setting input type in the password field
			newPassField.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);

			// Showing both old and new pass field
			oldPassField.setText(userPrefs.getPayoutMobile());
			// Prefilled with the saved payout mobile, which may be empty.
			oldPassField.setVisibility(View.VISIBLE);
			oldPassLabel.setVisibility(View.VISIBLE);
			newPassField.setVisibility(View.VISIBLE);
			newPassLabel.setVisibility(View.VISIBLE);
			// The label reflects whether the field still holds the saved payout mobile. The
			// watcher below keeps it in step while the user types. An empty saved mobile always
			// gets the OTP message.
			if (oldPassField.getText().toString().equals(userPrefs.getPayoutMobile())
					&& oldPassField.getText().toString().length() > 0) {
				oldPassLabel.setText(context
						.getString(R.string.enter_mobile_number));
			} else {
				oldPassLabel.setText(context
						.getString(R.string.enter_otp_msg));
			}
			oldPassField.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					if (oldPassField.getText().toString()
							.equals(userPrefs.getPayoutMobile())) {
						oldPassLabel.setText(context
								.getString(R.string.enter_mobile_number));
					} else {
						oldPassLabel.setText(context
								.getString(R.string.enter_otp_msg));
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			// Hiding the password field if password is not set
			if (!userPrefs.isPasswordSet()) {
				newPassField.setVisibility(View.GONE);
				// "1" fills the hidden password field so the both-fields-required check in the
				// submit handler passes with only a mobile number typed.
				newPassField.setText("1");
				newPassLabel.setVisibility(View.GONE);
			}
		}

		submitButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (otpSent) {
					// Checking the otp is entered
					if (!newPassField.getText().toString().equals("")) {

						// Initilizing the post data to be sent
						Map<String, String> postData = new LinkedHashMap<String, String>();
						postData.put("userId", userPrefs.getUserId());
						postData.put("token", userPrefs.getToken());
						postData.put("auth_token", userPrefs.getAuthToken());
						postData.put("mobile", pendingMobile);
						postData.put("otp", newPassField.getText().toString());
						postData.put("goalId", option.goalId + "");
						postData.put("emailVerified", userPrefs.getEmailVerified());
						postData.put("mailVerifedCode", userPrefs.getMailVerifiedCode());
						postData.put("mobile_verified",userPrefs.getMobileVerified());
						postData.put("mobile_code", userPrefs.getMobileCode());
						// Checking if this is an mrupee payout
						if (option.payMode.equals("mrupee")) {
							// mrupee payouts post the OTP to the mrupee path; all other pay modes
							// post it to the OTP verify path.
							submitMrupeeRequest(postData);
						} else {
							submitVerificationRequest(postData);
						}
					} else {
						// Showing a warning msg to user
						Toast.makeText(
								context,
								context.getString(R.string.fields_compulsary_msg),
								Toast.LENGTH_LONG).show();
					}
				} else {
					// Both mobile number and password are required
					if (!newPassField.getText().toString().equals("")
							&& !oldPassField.getText().toString().equals("")) {
						// Captured at submit time. The OTP step, the OTP post and the later saved
						// payout mobile all use the number the OTP was requested for, even if the
						// field is edited afterwards.
						pendingMobile = oldPassField.getText().toString();

						Map<String, String> postData = new LinkedHashMap<String, String>();
						postData.put("userId", userPrefs.getUserId());
						postData.put("token", userPrefs.getToken());
						postData.put("auth_token", userPrefs.getAuthToken());
						postData.put("pay_mode", option.payMode);
						postData.put("mobile", oldPassField.getText()
								.toString());
						postData.put("password", newPassField.getText()
								.toString());
						postData.put("goalId", option.goalId + "");
						postData.put("emailVerified", userPrefs.getEmailVerified());
						postData.put("mailVerifedCode", userPrefs.getMailVerifiedCode());
						postData.put("mobile_verified", userPrefs.getMobileVerified());
						postData.put("mobile_code", userPrefs.getMobileCode());
						// Requesting payout otp
						requestPayoutOtp(option, postData);
					} else {
						// Showing a warning msg to user
						Toast.makeText(
								context,
								context.getString(R.string.fields_compulsary_msg),
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hiding otp verification row
				otpRow.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Posts the OTP for every pay mode except mrupee.
	 */
	private void submitVerificationRequest(Map<String, String> postData) {

		((MainFragmentActivity) context).showProgressDialog();
		ApiClient
				.getInstance(context)
				.post(
						userPrefs.getBaseUrl()
								+ userPrefs.getOtpVerifyPath(),
						postData, new ResponseCallback() {

							@Override
							public void onResponse(String serverResponse) {
								if (serverResponse == null) {
									if (context != null) {
										// Showing default error or exit dialog
										DialogUtils.showNoInternetDialog(context);
									}
								} else {
									// Creating response parser to parse response
									final ResponseParser parser = new ResponseParser();
									parser.parse(serverResponse, context);
									// Same handling as submitMrupeeRequest, against the OTP verify
									// path.
									otpRow.setVisibility(View.GONE);
									// Checking if response is successfull
									if (parser.status
											.equals("2")) {
										((MainFragmentActivity) context)
												.dismissProgressDialog();
										// Showing default error or exit dialog
										DialogUtils.showParseError(context);
									} else if (parser.status
											.equals("3")) {
										// Logging the user out
										DialogUtils.showMessageDialog(
												context,
												userPrefs
														.getServerMessage(),true);
										if (userPrefs
												.getLoginType().equals(
														"1")) {
											accountPicker.accountName = null;
										} else if (userPrefs
												.getLoginType().equals(
														"2")) {
											aa.b()
													.c();
										}
									} else {
										((MainFragmentActivity) context)
												.dismissProgressDialog();
										// Fetching complete response string
										String message = userPrefs
												.getServerMessage();

										// Showing custom dialog to show the
										// error message to user
										ArrayList<Object> errorDialogData = DialogUtils
												.showInfoDialogWithResult(context,
														message);
										final Dialog dialog = (Dialog) errorDialogData
												.get(0);
										// Getting reference to the ok button
										Button okButton = (Button) errorDialogData
												.get(1);
										okButton.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View okView) {
												if (parser.status
														.equals("1")) {
													userPrefs
															.setPayoutMobile(pendingMobile);
												}
												otpSent = false;
												dialog.dismiss();
											}
										});
									}
								}

								((MainFragmentActivity) context)
										.dismissProgressDialog();
							}
						});
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 1000 is the account picker, 1001 and 1002 go to
		// accountPicker.handleResult only on RESULT_OK, and 1003 is the contact pick started from
		// pickContactIV.
		if (requestCode == 1000) {
			// Receiving a result from the account picker
			if (resultCode == Activity.RESULT_OK) {
				accountPicker.accountName = data
						.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				accountPicker.updateAccount(context);
				// The progress dialog shown next is not dismissed in this method.
				userPrefs.setAccountEmail(accountPicker.accountName);
				// Showing the progress dialog
				((MainFragmentActivity) context).showProgressDialog();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// The account picker dialog closed without selecting an
				// account.
				// Notify users that they must pick an account to proceed.
				Toast.makeText(context, "You must pick an account",
						Toast.LENGTH_SHORT).show();
			}
		} else if ((requestCode == 1001)
				|| (requestCode == 1002)) {
			if (resultCode == Activity.RESULT_OK) {
				accountPicker.handleResult(resultCode, data);
			}
		}else if (requestCode == 1003 && resultCode == Activity.RESULT_OK) {
			// Only the first row of the picked contact is read, using its phone NUMBER column.
			Uri contactData = data.getData();
			String[] projection = { ContactsContract.CommonDataKinds.Phone.NUMBER };
			CursorLoader loader = new CursorLoader(context, contactData,
					projection, null, null, null);
			// CursorLoader.loadInBackground runs the query on the calling thread.
			Cursor cursor = loader.loadInBackground();
			cursor.moveToFirst();
			int column = cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			String number = cursor.getString(column);
			cursor.close();
			// International numbers are formatted with the prefix shown in countryCodeView;
			// domestic ones with an empty prefix.
			if (userPrefs.isInternationalRecharge()) {
				// Setting picked number as mobile number
				intMobileField.setText(ViewAnimator.formatNumber(
						number, countryCodeView.getText().toString()));
			} else {
				// Setting picked number as mobile number
				mobileField.setText(ViewAnimator.formatNumber(
						number, ""));
			}
		}
	}

	OnItemSelectedListener countrySelectListener = new OnItemSelectedListener() {

		// Spinners report an initial selection once their adapter has items. firstLoad lets that
		// first call through for every user and is then cleared. Later changes by users who are
		// unverified (and have not tapped the rate prompt's Later) are reset to position 0 and
		// prompt instead.
		@Override
		public void onItemSelected(AdapterView<?> parent, View itemView, int position,
				long id) {
			// Checking user mobile is authenticated
			if (userPrefs.isMobileVerified() || MainFragmentActivity.rateLaterTapped  || firstLoad) {
				// Changing the firstLoad status
				firstLoad = false;
				// Now determining the selected tab and accordingly filtering
				// data
				if (!giftcardTab.isEnabled()) {
					// A disabled giftcard tab means the giftcards tab is the one on screen.
					filterGiftcardsByCountry();
				} else if (!productsTab.isEnabled()) {
					selectedCountry = countrySpinner.getSelectedItem()
							.toString();
					// Selecting the chosen country
					filterProductsByCountry();
				}
			} else {
				// Setting default selection on spinner
				countrySpinner.setSelection(0);
				appHelper.promptIfNeeded(true);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	public String selectedCountry;

	@Override
	public void onClick(View clickedView) {
		// Temporarily disabling the clicked button
		final View view = clickedView;
		view.setEnabled(false);
		// The clicked view stays disabled for 3000 ms, so repeated taps within 3 seconds deliver
		// no further clicks and cannot post a second request. The re-enable runs on the view's UI
		// thread.
		view.postDelayed(new Runnable() {
			public void run() {
				if (view != null) {
					view.setEnabled(true);
				}
			}
		}, 3000);
		switch (view.getId()) {
		// Unverified users may recharge only while MainFragmentActivity.rateLaterTapped is true;
		// otherwise they are prompted.
		case R.id.rechargeTV:
			// Checking mobile is verified
			if (!userPrefs.isMobileVerified() && !MainFragmentActivity.rateLaterTapped) {
				// Prompting user for validation
				appHelper.promptIfNeeded(true);
			} else {
				// Checking for empty values
				if (userPrefs.isInternationalRecharge()) {
					// International recharges need a non-empty number, a real operator and one of
					// its loaded values. The amount comes from the values spinner, not the amount
					// field.
					if (intMobileField.getText().length() == 0) {
						ViewAnimator.showError(
								context,
								view,
								context.getString(R.string.enter_valid_number));
					} else if (operatorSpinner.getSelectedItemPosition() == 0) {
						// Position 0 is the "Select Any" placeholder, so it counts as no operator
						// chosen.
						ViewAnimator.showError(
								context,
								view,
								context.getString(R.string.select_valid_operator));
					} else if (acharyaCircleSpinner.getSelectedItem() == null) {
						// No recharge value is loaded for the chosen operator (yet, or at all)
						ViewAnimator.showError(
								context,
								view,
								context.getString(R.string.enter_valid_amount));
					} else {
						if (userPrefs.isPasswordSet()) {
							if (passwordField.getText().length() <= 0) {
								ViewAnimator
										.showError(context,
												view,
												context.getString(R.string.enter_valid_password));
							} else {
								// Set before the permission check, so a non-zero result leaves
								// pendingAction marking a recharge as the requested action.
								pendingAction = 1;
								// Submitting the recharge request
								if (PermissionChecker.check(context,
										userPrefs, this) == 0) {
									submitRecharge();
								}
							}
						} else {
							pendingAction = 1;
							// Submitting the recharge request
							if (PermissionChecker.check(context,
									userPrefs, this) == 0) {
								submitRecharge();
							}
						}
					}
				} else {
					// A domestic number must be exactly 10 characters; 9 or 11 are rejected.
					if (mobileField.getText().length() != 10) {
						ViewAnimator.showError(
								context,
								view,
								context.getString(R.string.enter_valid_number));
					} else if (amountField.getText().length() <= 0) {
						ViewAnimator.showError(
								context,
								view,
								context.getString(R.string.enter_valid_amount));
					} else {
						if (userPrefs.isPasswordSet()) {
							if (passwordField.getText().length() <= 0) {
								ViewAnimator
										.showError(context,
												view,
												context.getString(R.string.enter_valid_password));
							} else {
								pendingAction = 1;
								// Submitting the recharge request
								if (PermissionChecker.check(context,
										userPrefs, this) == 0) {
									submitRecharge();
								}
							}
						} else {
							pendingAction = 1;
							// Submitting the recharge request
							if (PermissionChecker.check(context,
									userPrefs, this) == 0) {
								submitRecharge();
							}
						}
					}
				}
			}
			break;
		case R.id.pickContactIV:
			try {
				// An exception while starting the picker, such as no app to handle the intent,
				// shows an error on the tapped view instead.
				Intent intent = new Intent(Intent.ACTION_PICK,
						Uri.parse("content://contacts"));
				intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
				((Activity) context).startActivityForResult(intent, 1003);
			} catch (Exception e) {
				ViewAnimator
						.showError(context,
								view,
								context.getString(R.string.no_data_found));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Reads the fields of the recharge dialog and posts one recharge. Mode decides the inputs:
	 * acharya uses the two acharya spinners and resource code arrays, international uses the
	 * server operator and value lists with their currency, and domestic uses operatorSpinner with
	 * the typed amount.
	 */
	public void submitRecharge() {
		// Position of the selected circle or recharge value
		int selectedCircleId = 0;
		if (context != null) {
			((MainFragmentActivity) context).showProgressDialog();
			// All fields are read up front whatever the mode. Only the ones for the active mode
			// are used below.
			String pass = passwordField.getText().toString();
			String amount = amountField.getText().toString();
			String mobileText = mobileField.getText().toString();
			String countryCode = countryCodeView.getText().toString();
			String intMobileText = intMobileField.getText().toString();
			int acharyaOperatorId;
			int operatorId;
			if (userPrefs.isAcharyaRecharge()) {
				acharyaOperatorId = acharyaOperatorSpinner.getSelectedItemPosition();
				selectedCircleId = acharyaCircleSpinner.getSelectedItemPosition();
				operatorId = 0;
			} else if (userPrefs.isInternationalRecharge()) {
				// The circle spinner holds the recharge values here
				selectedCircleId = acharyaCircleSpinner.getSelectedItemPosition();
				// Both positions index lists directly. Operator 0 is the placeholder, so onClick
				// requires a position above 0, and a selected recharge value, since with none
				// loaded the circle spinner reports -1 and rechargeValues.get below would throw.
				operatorId = operatorSpinner.getSelectedItemPosition();
				acharyaOperatorId = 0;
			} else {
				operatorId = operatorSpinner.getSelectedItemPosition();
				acharyaOperatorId = 0;
			}

			// Checking for mojo password requirement
			if (userPrefs.isPasswordSet()) {
				if (pass == null) {
					pass = "";
				}
			} else {
				// Setting it blank when no password is set
				pass = "";
			}

			String mobileNumber;
			String currency;
			String operatorCode;
			String circleCode;
			// Checking circle code and operator code
			if (userPrefs.isAcharyaRecharge()) {
				// A spinner position is used directly as an index into the code array. The array
				// order must match the spinner's entries one to one, or the wrong operator or
				// circle code is posted.
				operatorCode = context.getResources().getStringArray(
						R.array.acharya_operator_code)[acharyaOperatorId];
				circleCode = context.getResources().getStringArray(
						R.array.acharya_circle_code)[selectedCircleId];
				mobileNumber = mobileText == null ? "" : mobileText;
				currency = "";
			} else if (userPrefs.isInternationalRecharge()) {
				// Assigning selected operator
				operatorCode = operators.get(operatorId).id;
				// Assigning selected amount and currency
				amount = rechargeValues.get(selectedCircleId).operatorValue;
				currency = rechargeValues.get(selectedCircleId).operatorCurrency;
				mobileNumber = countryCode == null ? ""
						: ((countryCode + intMobileText) == null ? "" : countryCode + intMobileText);
				circleCode = "";
			} else {
				// Here operatorSpinner's position indexes R.array.operator_code directly, so both
				// must have the same length and order. circleCode and currency stay empty in this
				// mode.
				operatorCode = context.getResources().getStringArray(
						R.array.operator_code)[operatorId];
				currency = "";
				circleCode = "";
				mobileNumber = mobileText == null ? "" : mobileText;
			}
			// Initializing the post data params
			Map<String, String> postData = new LinkedHashMap<String, String>();
			postData.put("userId", userPrefs.getUserId());
			postData.put("token", userPrefs.getToken());
			postData.put("auth_token", userPrefs.getAuthToken());
			// Every request from this method is posted with pay_mode "recharge".
			postData.put("pay_mode", "recharge");
			postData.put("password", pass);
			postData.put("mobile", mobileNumber);
			postData.put("amount", amount);
			postData.put("currency_code", currency);
			postData.put("operator", operatorCode);
			postData.put("circle", circleCode);
			postData.put("emailVerified", userPrefs.getEmailVerified());
			postData.put("mailVerifedCode", userPrefs.getMailVerifiedCode());
			postData.put("mobile_verified",userPrefs.getMobileVerified());
			postData.put("mobile_code", userPrefs.getMobileCode());
			ApiClient
					.getInstance(context)
					.post(
							userPrefs.getBaseUrl()
									+ userPrefs.getRechargePath(),
							postData, new ResponseCallback() {

								@Override
								public void onResponse(String serverResponse) {
									if (context != null) {
										JSONObject jsonRootObject;
										if (serverResponse == null) {
											try {
												DialogUtils.showNoInternetDialog(context);
											} catch (Exception e) {
												e.printStackTrace();
											}
										} else {
											try {
												// Converting string response to
												// json object
												jsonRootObject = new JSONObject(
														serverResponse);

												// Checking response status
												String serverMessage = jsonRootObject
														.optString("message");
												// Checking server has sent the
												// status label or not
												String status = jsonRootObject
														.optString("status");

												// Status "2" means a parse error. "0" shows the
												// message and stores the verification type. "3" ends
												// the session and clears the login per login type.
												// Any other status shows the message, and only "1"
												// also stores the type and the new balance. The type
												// is stored before the balance, so a missing
												// "amount" (getString throws into the catch) still
												// keeps the type.
												if (status.equals("2")) {
													// Showing error parsing
													// response
													DialogUtils
															.showParseError(context);
												} else if (status
														.equals("0")) {
													// Showing default error or
													// exit dialog
													DialogUtils
															.showMessageDialog(
																	context,
																	serverMessage,
																	false);
													// Storing payment
													// verification type
													userPrefs
															.setPayoutVerificationType(jsonRootObject
																	.optString("payoutVerificationType"));
												} else if (status
														.equals("3")) {
													// Showing default error or
													// exit dialog
													DialogUtils
															.showMessageDialog(
																	context,
																	serverMessage,true);
													// Storing payment
													// verification type
													userPrefs
															.setPayoutVerificationType(jsonRootObject
																	.optString("payoutVerificationType"));
													if (userPrefs
															.getLoginType()
															.equals(
																	"1")) {
														accountPicker.accountName = null;
													} else if (userPrefs
															.getLoginType()
															.equals(
																	"2")) {
														aa
																.b()
																.c();
													}
												} else {
													// Showing default error or
													// exit dialog
													DialogUtils
															.showMessageDialog(
																	context,
																	serverMessage,true);
													// Checking if
													// transaction was success
													if (status
															.equals("1")) {
														// Storing payment
														// verification type
														userPrefs
																.setPayoutVerificationType(jsonRootObject
																		.optString("payoutVerificationType"));
														// Storing the mojo
														// amount
														userPrefs
																.setBalance(jsonRootObject
																		.getString("amount"));
														((MainFragmentActivity) context).refreshBalanceViews();
													}
												}
											} catch (Exception e) {
												// Ignoring malformed response
											}
										}
										// Removing progress dialog
										((MainFragmentActivity) context).dismissProgressDialog();
									}
								}
							});
		}
	}

	/**
	 * Holds the image and caption views of one product row.
	 */
	static class GiftOfferHolder extends RecyclerView.ViewHolder {
		ImageView offerImage;
		TextView descText;

		public GiftOfferHolder(View itemView) {
			super(itemView);
			offerImage = (ImageView) itemView.findViewById(R.id.offerIV);
			descText = (TextView) itemView.findViewById(R.id.descTV);
		}
	}

	/**
	 * Horizontal product list over filteredGiftcards. Tapping an image opens a details dialog with
	 * up to two payout choices.
	 */
	class GiftOfferAdapter extends
			RecyclerView.Adapter<GiftOfferHolder> {
		private ArrayList<LinkedHashMap<String, Object>> items;

		public GiftOfferAdapter(ArrayList<LinkedHashMap<String, Object>> items) {
			// Replaces the outer imageOptions field with the same settings built in initMainViews.
			// Rows, pager cards and the detail dialog all read that one field.
			imageOptions = new c_2.a_2()
					.a(true).b(true).c(true)
					.a(new b_2(300)).a();
			this.items = items;
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public void onBindViewHolder(GiftOfferHolder holder, int position) {
			bindHolder(holder, position);
		}

		@SuppressWarnings("unchecked")
		public void bindHolder(GiftOfferHolder holder, int position) {
			// Each item's "value" list must hold at least one PayoutOption; its goalType is the
			// caption.
			final LinkedHashMap<String, Object> item = items.get(position);
			holder.offerImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View offerView) {
					// Obtaining array list with selected card item info
					ArrayList<PayoutOption> list = (ArrayList<PayoutOption>) item
							.get("value");
					// Showing dialog
					showOfferDetails(list, item);
				}
			});
			holder.descText.setText(Html
					.fromHtml(((ArrayList<PayoutOption>) item.get("value"))
							.get(0).goalType));
			String imgUrl = (String) item.get("imgUrl");
			// Images are requested only for non-blank URLs; a null or whitespace-only "imgUrl"
			// requests nothing.
			if (imgUrl != null && imgUrl.trim().length() > 0) {
				d_2.a().a(imgUrl,
						holder.offerImage, imageOptions);
			}
		}

		@Override
		public GiftOfferHolder onCreateViewHolder(
				ViewGroup parent, int viewType) {
			return createHolder(parent, viewType);
		}

		public GiftOfferHolder createHolder(ViewGroup parent, int viewType) {
			View v = ((Activity) context).getLayoutInflater().inflate(
					R.layout.gift_pager_row, parent, false);
			return new GiftOfferHolder(v);
		}

		private void showOfferDetails(
				final ArrayList<PayoutOption> optionList,
				LinkedHashMap<String, Object> item) {
			final CustomDialog dialog = new CustomDialog(context, ViewGroup.LayoutParams.WRAP_CONTENT,
					R.color.white, false);
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			View contentView = inflater.inflate(R.layout.settings_dialog,
					null);
			((LinearLayout) dialog.findViewById(R.id.content_frame))
					.addView(contentView);

			((TextView) dialog.findViewById(R.id.tvChangePassword))
					.setVisibility(View.GONE);
			((TextView) dialog.findViewById(R.id.tvChangeName))
					.setVisibility(View.GONE);
			((TextView) dialog.findViewById(R.id.tvSecurePayout))
					.setVisibility(View.GONE);
			dialog.setTitle(context.getString(R.string.payout_options));

			final TextView headingText = (TextView) dialog
					.findViewById(R.id.textTitle);
			final ImageView offerImage = (ImageView) dialog
					.findViewById(R.id.dialogIV);
			final TextView offerButton = (TextView) dialog
					.findViewById(R.id.tvUpdateAge);
			final TextView halfOffButton = (TextView) dialog
					.findViewById(R.id.tvUpdateReferer);
			TableRow tr = (TableRow) dialog.findViewById(R.id.tr);
			tr.setVisibility(View.VISIBLE);
			final AppPrefs prefs = new AppPrefs(context);
			offerButton.setText(context
					.getString(R.string.get_this_free));
			halfOffButton.setText(context.getString(R.string.fifty_off));
			// Setting onclick listener on image right now
			offerImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opening the offer link in the browser
					try {
						// The link comes from the first option. A parse error or no app able to
						// open it lands in the catch, and the dialog stays open.
						String offerLink = optionList.get(0).link;
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(offerLink));
						context.startActivity(intent);
						dialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// Getting Imgurl from map
			String imgUrl = (String) item.get("imgUrl");
			if (imgUrl != null && imgUrl.trim().length() > 0) {
				// Loading new image now
				d_2.a()
						.a(imgUrl, offerImage,
								imageOptions);
			}
			// Applying text to be shown in the dialog
			headingText.setText(Html.fromHtml(optionList.get(0).description));
			// Applying click listener on decision buttons
			offerButton.setOnClickListener(new OnClickListener() {

				// Takes the first option. An empty list only closes the dialog.
				@Override
				public void onClick(View v) {
					// Checking for the option list size
					if (optionList.size() > 0) {
						// Selecting the first option
						final PayoutOption option = optionList.get(0);
						// Requesting paypout for the selected choice
						offerButton.setEnabled(false);
						// The "get this free" button stays disabled for 5000 ms after a tap.
						offerButton.postDelayed(new Runnable() {
							public void run() {
								// Re-enabling the button after 5 seconds
								offerButton.setEnabled(true);
							}
						}, 5000);
						// pendingAction and selectedPayout are set before the permission check.
						// When the check returns non-zero and startPayout is not called here, they
						// already describe this request.
						pendingAction = 3;
						selectedPayout = option;
						// Submiting to permission operation
						if (PermissionChecker.check(context,
								prefs, RechargePayoutDialog.this) == 0) {
							startPayout(option);
						}
					}
					// The details dialog closes whether or not the payout was started.
					dialog.dismiss();
				}
			});
			halfOffButton.setOnClickListener(new OnClickListener() {

				// Takes the second option, so the list needs at least two entries. With fewer, the
				// tap only closes the dialog.
				@Override
				public void onClick(View v) {
					// Checking for the option list size
					if (optionList.size() > 1) {
						// Selecting the second option
						PayoutOption option = optionList.get(1);
						// Requesting paypout for the selected choice
						halfOffButton.setEnabled(false);
						halfOffButton.postDelayed(new Runnable() {
							public void run() {
								// Re-enabling the button after 5 seconds
								halfOffButton.setEnabled(true);
							}
						}, 5000);
						pendingAction = 3;
						selectedPayout = option;
						// Submiting to permission operation
						if (PermissionChecker.check(context,
								prefs, RechargePayoutDialog.this) == 0) {
							startPayout(option);
						}
					}
					dialog.dismiss();
				}
			});
			dialog.show();
		}

	}

	/**
	 * One page per PayoutOption of a card. Tapping a page records the option and starts
	 * requestPayout once permissions pass.
	 */
	class PayoutPagerAdapter extends PagerAdapter {
		private ArrayList<PayoutOption> cards;

		public PayoutPagerAdapter(ArrayList<PayoutOption> cards) {
			this.cards = cards;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removing required view
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public int getCount() {
			return cards.size();
		}

		@Override
		public int getItemPosition(Object object) {
			int index = POSITION_NONE;
			String positionText = ((PagerItem) object).getPosition();
			// Now checking if casted index is available
			if (positionText != null) {
				index = Integer.parseInt(positionText);
				// Checking new value
				if (index < 0) {
					// Making sure index is set to none
					index = POSITION_NONE;
				}
			}
			return index;
		}

		@Override
		public float getPageWidth(int position) {
			// Each card takes 0.3 of the pager width, so three cards fill 0.9 of it and part of a
			// fourth shows. The page margin set in addGiftcardRow adds to the spacing between
			// them.
			return 0.3F;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final PayoutOption option = cards.get(position);
			// Creating card for this layout
			CardView view = new CardView(context);
			LinearLayout layout = new LinearLayout(context);
			layout.setGravity(Gravity.CENTER);
			TextView textView = new TextView(context);
			textView.setGravity(Gravity.CENTER);
			textView.setSingleLine();
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					context.getResources().getDimension(R.dimen.abc_text_size_eleven));
			textView.setCompoundDrawablePadding(8);
			// Same currency rule as the data plan rows: "mojo" or an empty symbol shows the coin
			// and the bare price.
			if (userPrefs.getCurrencySymbol().equalsIgnoreCase("mojo")
					|| userPrefs.getCurrencySymbol().equals("")) {
				textView.setCompoundDrawablesWithIntrinsicBounds(context
						.getResources()
						.getDrawable(R.drawable.menu_coin), null, null,
						null);
				textView.setText("" + option.price);
			} else {
				// A non-empty currencyPrefix on the option wins over the user's symbol. Example:
				// no prefix, symbol "Rs", price 50 gives "<big>Rs</big> 50".
				if (option.currencyPrefix.length() > 0) {
					textView.setText(Html.fromHtml(option.currencyPrefix
							+ option.price));
				} else {
					textView.setText(Html.fromHtml("<big>"
							+ userPrefs.getCurrencySymbol()
							+ "</big> " + option.price));
				}
			}
			TextStyler.styleCardText(textView, context);
			layout.addView(textView);
			// Adding view to layout
			view.addView(layout,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
			// Applyng click listener on layout
			layout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Same order as the other entry points: the action type and option are
					// recorded before the check, and requestPayout runs here only when the check
					// returns 0.
					pendingAction = 2;
					selectedPayout = option;
					if (PermissionChecker.check(context,
							userPrefs, RechargePayoutDialog.this) == 0) {
						requestPayout(option);
					}
				}
			});
			// Adding the layout to pager
			((ViewPager) container).addView(view, 0);

			// Now returning created view
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the CardView it adds to the container, so identity
			// comparison is enough to match a page to its view.
			return (view == object);
		}
	}

	/**
	 * Spinner adapter over the shared rechargeValues list. Clearing or filling that list and
	 * calling notifyDataSetChanged updates the spinner.
	 */
	class RechargeValueAdapter extends BaseAdapter {
		private ArrayList<RechargeValue> values;

		public RechargeValueAdapter(ArrayList<RechargeValue> values) {
			this.values = values;
		}

		public RechargeValue getValueAt(int position) {
			return values.get(position);
		}

		@Override
		public int getCount() {
			return values.size();
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			convertView = inflater.inflate(
					android.R.layout.simple_spinner_dropdown_item, null);
			RechargeValue item = getValueAt(position);
			TextView nameLabel = (TextView) convertView
					.findViewById(android.R.id.text1);
			nameLabel.setPadding(7, 7, 7, 7);
			nameLabel.setText(item.operatorValue);
			return convertView;
		}

		@Override
		public Object getItem(int position) {
			return getValueAt(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Checking for already created view
			if (convertView == null) {
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();
				convertView = inflater.inflate(R.layout.custom_spinner, null);
				RechargeValue item = getValueAt(position);
				TextView nameLabel = (TextView) convertView
						.findViewById(R.id.text1);
				nameLabel.setPadding(7, 7, 7, 7);
				nameLabel.setText(item.operatorValue);
			}
			return convertView;
		}
	}

	/**
	 * One recharge value from the server. Every field is the JSON string as sent, and "" until
	 * set.
	 */
	class RechargeValue {
		String operatorId = "";
		String checkMobileAccepted = "";
		String operatorCurrency = "";
		String operatorValue = "";
	}

	/**
	 * Spinner adapter over the shared operators list, whose entry 0 is the "Select Any"
	 * placeholder.
	 */
	class OperatorAdapter extends BaseAdapter {
		private ArrayList<Operator> operators;

		public OperatorAdapter(ArrayList<Operator> operators) {
			this.operators = operators;
		}

		public Operator getOperatorAt(int position) {
			return operators.get(position);
		}

		@Override
		public int getCount() {
			return operators.size();
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			convertView = inflater.inflate(
					android.R.layout.simple_spinner_dropdown_item, null);
			Operator item = getOperatorAt(position);
			TextView nameLabel = (TextView) convertView
					.findViewById(android.R.id.text1);
			nameLabel.setPadding(7, 7, 7, 7);
			nameLabel.setText(item.name);
			return convertView;
		}

		@Override
		public Object getItem(int position) {
			return getOperatorAt(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Checking for already created view
			if (convertView == null) {
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();
				convertView = inflater.inflate(R.layout.custom_spinner, null);
				Operator item = getOperatorAt(position);
				TextView nameLabel = (TextView) convertView
						.findViewById(R.id.text1);
				nameLabel.setPadding(7, 7, 7, 7);
				nameLabel.setText(item.name);
			}
			return convertView;
		}
	}

	/**
	 * One operator from the server. The placeholder has only a name; its id stays "".
	 */
	class Operator {
		String id = "";
		String name = "";
		String countryId = "";
		String checkMobileAccepted = "";
	}

}
