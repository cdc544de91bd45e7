/*
 * Lets the user choose a Google account and register it with the server. Each onStart opens the
 * account chooser, and the chosen name fills the spinner through AccountAdapter. Tapping sign-in
 * saves that email in the "Login" preferences, builds a request map and passes it to register.
 * register clears the "MojoData" preferences, adds referral, country and app fields, and posts to
 * the login and register endpoints. Its callback then opens MainFragmentActivity, shows a mobile
 * verification dialog, or shows an error and resets the button.
 */
package com.cynevex.coupon;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.processbutton.iml.ActionProcessButton;
import com.cynevex.coupon.services.ApiClient;
import com.cynevex.coupon.services.ResponseCallback;
import com.cynevex.coupon.utils.AppConfig;
import com.cynevex.coupon.utils.AppPrefs;
import com.cynevex.coupon.utils.DialogUtils;
import com.cynevex.coupon.utils.Logger;
import com.cynevex.coupon.utils.ReferrerReceiver;
import com.cynevex.coupon.utils.ResponseParser;
import com.cynevex.coupon.utils.TextStyler;
import com.google.android.gms.common.AccountPicker;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.LinkedHashMap;
import java.util.Map;

import ly.count.android.sdk.Countly;

public class LoginActivity extends ActionBarActivity {
    /**
     * Gets its adapter in onActivityResult with the single chosen account; its selected item is
     * the email that gets registered.
     */
    private Spinner emailSpinner;
    private ActionProcessButton signInButton;

    /**
     * Rebuilt in onStart, onResume and register; the register callback reads the instance register
     * created.
     */
    private AppPrefs settings;

    private SharedPreferences loginPrefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Static, so the value outlives this activity instance; onCreate writes it when the launch
     * intent carries a "campId" extra.
     */
    public static String campId;

    View.OnClickListener signInListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Disabling the button first stops a second tap from starting a second registration;
            // each branch that does not reach register enables it again.
            signInButton.setEnabled(false);
            // Null when no account has been picked yet, for example while the chooser is still
            // open.
            if (emailSpinner.getSelectedItem() == null) {
                signInButton.setEnabled(true);

                Toast.makeText(LoginActivity.this,
                        getString(R.string.noaccount_msg), Toast.LENGTH_LONG).show();
            } else {
                // An empty account name is ignored: the button is enabled again and nothing is
                // sent.
                if (!emailSpinner.getSelectedItem().toString().equals("")) {
                    loginPrefs = getSharedPreferences("Login",
                            Context.MODE_PRIVATE);
                    prefsEditor = loginPrefs.edit();
                    // commit() writes the email synchronously before the request starts, so it
                    // stays stored even if registration then fails.
                    prefsEditor.putString("email", emailSpinner
                            .getSelectedItem().toString());
                    prefsEditor.commit();
                    // LinkedHashMap keeps insertion order, so the fields go to ApiClient in the
                    // order added here, followed by those register appends.
                    Map<String, String> params = new LinkedHashMap<String, String>();
                    params.put("email", emailSpinner.getSelectedItem().toString());
                    // Appending "" turns the value into a String, so a null becomes the text
                    // "null" rather than a null map value.
                    params.put("parseid", FirebaseInstanceId.getInstance().d() + "");
                    params.put("imeiNo", "12345");

                    Logger.log(FirebaseInstanceId.getInstance().d());
                    register(params);

                } else {
                    signInButton.setEnabled(true);
                }
            }
        }
    };

    /**
     * register user with the server
     *
     * @param params contains the selected account email and device details
     */
    private void register(Map<String, String> params) {
        // Progress 50 puts the button into its in-progress state; the callback branches set 100
        // when they finish.
        signInButton.setProgress(50);
        SharedPreferences sharedPreferences = getSharedPreferences("MojoData", Context.MODE_PRIVATE);
        // Wipes every "MojoData" preference with a synchronous commit before the new login request
        // is sent.
        sharedPreferences.edit().clear().commit();
        settings = new AppPrefs(LoginActivity.this);
        // The referrer is cleared at the success branch below, so after a failed attempt the same
        // value is sent again on the next try.
        params.put("referralUser", ReferrerReceiver.getReferrer(LoginActivity.this));
        params.put("additional_country", settings.getAdditionalCountry());
        params.put("isNewApp", "1");

        // Passes both the login URL and the register URL, each built as the base URL plus its
        // endpoint path, with the same params and one callback.
        ApiClient.getInstance(LoginActivity.this).post(settings.getBaseUrl() + settings.getLoginEndpoint(), settings.getBaseUrl() + settings.getRegisterEndpoint(), params,
                new ResponseCallback() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            // Re-enables the button as soon as any answer arrives, before the
                            // response is examined.
                            if (signInButton != null) {
                                signInButton.setEnabled(true);
                            }

                            ResponseParser responseParser = new ResponseParser();

                            // if response is not null process it.
                            // else display error message
                            if (response != null) {
                                // A true result takes the success path; false shows
                                // settings.getErrorMessage() in a dialog and puts the "signin"
                                // label back on the button.
                                if (responseParser.handleResponse(response,
                                        LoginActivity.this)) {
                                    ReferrerReceiver.clearReferrer(LoginActivity.this);
                                    // When verification is required the user stays on this screen
                                    // behind the verification dialog; otherwise
                                    // MainFragmentActivity starts and finish() takes the login
                                    // screen off the back stack.
                                    if (settings.requiresMobileVerification()) {
                                        DialogUtils.showDigitsVerifyDialog(LoginActivity.this, null, getString(R.string.mobile_verificaton_signup_msg));
                                    } else {
                                        startActivity(new Intent(LoginActivity.this, MainFragmentActivity.class));
                                        finish();
                                    }
                                    signInButton.setProgress(100);
                                } else {
                                    DialogUtils.showMessageDialog(LoginActivity.this,
                                            settings.getErrorMessage(), true);
                                    signInButton.setProgress(100);
                                    signInButton.setText(getString(R.string.signin));
                                }
                            } else {
                                // A null response is treated as a connection failure; an exception
                                // from the dialog call is only printed.
                                try {
                                    DialogUtils.showNoInternetDialog(LoginActivity.this);
                                    signInButton.setProgress(100);
                                    signInButton.setText(getString(R.string.signin));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            // Any exception while handling the response is printed, and the button
                            // gets its idle "signin" label back so the user can retry.
                            e.printStackTrace();
                            signInButton.setProgress(100);
                            signInButton.setText(getString(R.string.signin));
                        }

                    }

                });
    }

    /**
     * checks whether a WiFi or mobile network is connected
     */
    private boolean isNetworkConnected() {
        // Returns true if any entry named WIFI, MOBILE or Cellular (case-insensitive) is
        // connected. Other types are ignored, so a device whose only connected entry is ETHERNET
        // gets false.
        boolean isWiFi = false;
        boolean isMobile = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networks = connectivityManager.getAllNetworkInfo();
        for (NetworkInfo networkInfo : networks){
            if (networkInfo.getTypeName().equalsIgnoreCase("WIFI")){
                if (networkInfo.isConnected()){
                    isWiFi = true;
                }
            }

            else if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE")){
                if (networkInfo.isConnected()){
                    isMobile = true;
                }
            }
            else if(networkInfo.getTypeName().equalsIgnoreCase("Cellular")){
                if (networkInfo.isConnected())
                    isMobile = true;
            }
        }

        return isWiFi || isMobile;
    }

    /**
     * Restricts the chooser to accounts of type "com.google"; request code 1000 must match the
     * check in onActivityResult.
     */
    public void pickAccount() {
        Intent googlePicker = AccountPicker.newChooseAccountIntent(null, null,
                new String[] { "com.google" }, true, null, null, null, null);
        startActivityForResult(googlePicker, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK wraps the chosen name in a one-item array for the spinner. RESULT_CANCELED
        // shows a toast and reopens the chooser, so it keeps coming back until an account is
        // chosen or the activity is left.
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                String accountName = data
                        .getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                String[] accountNames = {accountName};
                AccountAdapter adapter = new AccountAdapter(this, accountNames);
                emailSpinner.setAdapter(adapter);

            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "Please choose your Account",
                        Toast.LENGTH_LONG).show();
                pickAccount();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);

        // A "campId" extra also sets the static MainFragmentActivity.useHomeFragment to true.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("campId")) {
                MainFragmentActivity.useHomeFragment = true;
                campId = extras.getString("campId");
            }
        }
        signInButton = (ActionProcessButton) findViewById(R.id.btSignin);
        TextStyler.applyStyle(signInButton, this);

        // The event name joins the app_name string, "-Login-" and the mojo_clone_number string;
        // this call and those in onStart and onStop sit behind the same
        // Countly.sharedInstance().b() check.
        if(Countly.sharedInstance().b()){
            Countly.sharedInstance().a(getString(R.string.app_name) + "-Login-" + getString(R.string.mojo_clone_number)
                    , 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the static MainFragmentActivity.isPaused flag if it was set.
        if (MainFragmentActivity.isPaused) {
            MainFragmentActivity.isPaused = false;
        }
        settings = new AppPrefs(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if(Countly.sharedInstance().b()){
            Countly.sharedInstance().a(LoginActivity.this);
        }

        // AppConfig is built here and the instance is not kept.
        new AppConfig(this);
        settings = new AppPrefs(this);

        loginPrefs = getSharedPreferences("Login", Context.MODE_PRIVATE);
        emailSpinner = (Spinner) findViewById(R.id.SpEmail);
        // Runs on every onStart, so the chooser opens each time the activity becomes visible.
        pickAccount();

        // A missing network only shows a dialog; setup goes on and the sign-in listener is still
        // attached.
        if (!isNetworkConnected()) {
            try {
                DialogUtils.showNoInternetDialog(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Attached after emailSpinner is looked up, because signInListener reads it.
        signInButton.setOnClickListener(signInListener);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (Countly.sharedInstance().b()) {
            Countly.sharedInstance().d();
        }
    }

    /**
     * Backs the spinner with a plain string array. Both view methods inflate a new
     * simple_spinner_dropdown_item on every call instead of reusing convertView.
     */
    private class AccountAdapter extends BaseAdapter {
        String[] accounts;

        public AccountAdapter(Context context, String[] accounts) {
            this.accounts = accounts;
        }

        public String getAccount(int position) {
            return accounts[position];
        }

        @Override
        public int getCount() {
            return accounts.length;
        }

        @Override
        public Object getItem(int position) {
            return getAccount(position);
        }

        @Override
        public long getItemId(int position) {
            // All items report id 0.
            return 0;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            convertView = getLayoutInflater().inflate(
                    android.R.layout.simple_spinner_dropdown_item, null);
            String account = getAccount(position);
            TextView label = (TextView) convertView
                    .findViewById(android.R.id.text1);
            label.setPadding(7, 7, 7, 7);
            label.setText(account);

            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = getLayoutInflater().inflate(
                    android.R.layout.simple_spinner_dropdown_item, null);
            String account = getAccount(position);
            TextView label = (TextView) convertView
                    .findViewById(android.R.id.text1);
            label.setPadding(7, 7, 7, 7);
            label.setTextColor(Color.BLACK);
            label.setGravity(Gravity.CENTER_HORIZONTAL);
            label.setText(account);

            return convertView;
        }
    }
}
