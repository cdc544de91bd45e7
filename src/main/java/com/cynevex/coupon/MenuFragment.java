/*
 * Builds the contents of the navigation drawer: five menu rows, a user header with a logout icon,
 * a footer link and a coupon entry box. A row tap goes through onClick, which clears the
 * highlight, marks the tapped row and passes its view id to onRowSelected. That method routes to a
 * fragment shown by MainFragmentActivity or to the recharge or wallet dialog. setupDrawer must
 * receive the DrawerLayout before toggleDrawer or isDrawerOpen can act, and its toggle refreshes
 * the header each time the drawer opens. submitCoupon posts the typed code with the stored user
 * credentials. It then shows the server's message, a session-expired dialog or the no-internet
 * dialog. The fragment casts getActivity() to MainFragmentActivity throughout, so its host must be
 * that activity.
 */
package com.cynevex.coupon;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.b.d_2;
import com.cynevex.coupon.services.ApiClient;
import com.cynevex.coupon.services.ResponseCallback;
import com.cynevex.coupon.utils.AppPrefs;
import com.cynevex.coupon.utils.BaseFragment;
import com.cynevex.coupon.utils.DialogUtils;
import com.cynevex.coupon.utils.DrawerRefresher;
import com.cynevex.coupon.utils.TextStyler;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class MenuFragment extends BaseFragment implements View.OnClickListener{
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private View drawerView;
    private TextView taskRow;
    private TextView payoutRow;
    private TextView historyRow;
    private TextView supportRow;
    private TextView aboutRow;
    private TextView emailText;
    private TextView nameText;
    AppPrefs settings;
    /**
     * Built in onViewCreated and used each time the drawer opens to load the profile picture into
     * profileImage.
     */
    private com.b.a.b.c_2 imageOptions;
    private EditText couponInput;
    private ImageView profileImage;

    View.OnClickListener logoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogUtils.showLogoutDialog(getActivity());
        }
    };
    
    /**
     * Settings is not one of the five rows, so every row highlight is cleared after it opens.
     */
    View.OnClickListener profileListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainFragmentActivity) getActivity()).showFragment(new SettingsFragment(), true);
            clearRowSelection();
        }
    };

    /**
     * The getActivity() check skips this while detached; the row views are assigned in
     * onViewCreated.
     */
    private void clearRowSelection() {
        if (getActivity() != null) {
            taskRow.setSelected(false);
            payoutRow.setSelected(false);
            historyRow.setSelected(false);
            supportRow.setSelected(false);
            aboutRow.setSelected(false);
        }
    }

    @Override
    public void cleanUp() {
        // Any exception is swallowed, for example when getActivity() is null after detaching, so
        // cleanUp itself never throws.
        try {
            ((MainFragmentActivity) getActivity()).dismissProgressDialog();
        } catch (Exception e){}
    }

    /**
     * Returns false until setupDrawer has stored both the layout and the drawer view.
     */
    public boolean isDrawerOpen() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(drawerView)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The progress dialog is shown before the request and dismissed in the callback if the
     * fragment is still attached; the code is read once into a final local.
     */
    private void submitCoupon() {
        ((MainFragmentActivity)getActivity()).showProgressDialog();
        final String code = couponInput.getText().toString();
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("userId", settings.getUserId());
        params.put("token", settings.getToken());
        params.put("auth_token", settings.getAuthToken());
        params.put("code", code);

        ApiClient.getInstance(getActivity()).post(settings.getBaseUrl() + settings.getCouponEndpoint(), params,
                new ResponseCallback() {

                    @Override
                    public void onResponse(String result) {
                        if (getActivity() != null) {
                            if(result != null){
                                try {
                                    JSONObject jsonResult = new JSONObject(result);
                                    String status = jsonResult.optString("status");
                                    String message = jsonResult.optString("message");
                                    // Status "2" (after trimming) means the session expired and
                                    // overrides any message. Otherwise a non-empty message is
                                    // toasted. optString returns "" for a missing key, so
                                    // {"status":"1","message":"Added"} toasts "Added" and {} shows
                                    // nothing.
                                    if (status.trim().equals("2")) {
                                        DialogUtils.showSessionExpiredDialog(getActivity());
                                    } else if(!message.equals("")) {
                                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                                    }
                                } catch (Exception e){
                                    // Unparseable JSON gets the same no-internet dialog as a null
                                    // response.
                                    DialogUtils.showNoInternetDialog(getActivity());
                                }
                            } else {
                                DialogUtils.showNoInternetDialog(getActivity());
                            }
                        }
                        // The input is cleared in every case, even if the fragment has been
                        // detached.
                        couponInput.setText("");
                        if (getActivity() != null) {
                            ((MainFragmentActivity) getActivity()).dismissProgressDialog();
                        }
                    }

                });
    }
    
    /**
     * Does nothing until setupDrawer has run; otherwise it flips the current open state.
     */
    public void toggleDrawer() {
        if (drawerLayout != null && drawerView != null) {
            if (isDrawerOpen()) {
                drawerLayout.closeDrawer(drawerView);
            } else {
                drawerLayout.openDrawer(drawerView);
            }
        }
    }

    /**
     * which is the id of the tapped view. Ids other than the five rows are ignored, and nothing
     * happens while the fragment is detached.
     */
    public void onRowSelected(int which) {
        if (getActivity() != null) {
            switch (which) {
                case R.id.row_task:
                    FrontPageFragment fragment = new FrontPageFragment();
                    // The task row opens FrontPageFragment at page 0.
                    fragment.initialPage = 0;
                    ((MainFragmentActivity) getActivity()).showFragment(fragment, true);
                    break;
                case R.id.row_payout:
                    // Tapped from inside the open drawer, the toggle closes it before a dialog
                    // appears; the other rows do not touch the drawer here.
                    toggleDrawer();
                    MainFragmentActivity activity = (MainFragmentActivity) getActivity();
                    // The dialog object is created lazily and kept on the activity, so later taps
                    // reuse the same instance.
                    if (activity.rechargePayoutDialog == null) {
                        activity.rechargePayoutDialog = new RechargePayoutDialog();
                    }
                    // hasEnoughBalance() decides between the recharge dialog and the wallet
                    // dialog.
                    if (activity.hasEnoughBalance()) {
                        activity.rechargePayoutDialog.showRechargeDialog(activity, null);
                    } else {
                        activity.rechargePayoutDialog.showWalletDialog(activity, false);
                    }
                    break;
                case R.id.row_history:
                    ((MainFragmentActivity) getActivity()).showFragment(new HistoryFragment(), true);
                    break;
                case R.id.row_support:
                    ((MainFragmentActivity) getActivity()).showFragment(new HelpFragment(), true);
                    break;
                case R.id.row_about:
                    ((MainFragmentActivity) getActivity()).showFragment(new AboutFragment(), true);
                    break;
            }
        }
    }

    /**
     * Sets up the drawer toggle; the user's email, name and profile picture
     * are refreshed each time the drawer opens.
     * @param drawerViewId the root container id
     * @param drawerLayout the {@link android.support.v4.widget.DrawerLayout}
     */
    public void setupDrawer(int drawerViewId, DrawerLayout drawerLayout) {
        // Does nothing while detached. The view found by drawerViewId becomes the panel that
        // toggleDrawer and isDrawerOpen act on.
        if (getActivity() != null) {
            drawerView = getActivity().findViewById(drawerViewId);
            this.drawerLayout = drawerLayout;
            this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
            // app_name is passed as both the open and the close accessibility description.
            drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout,
                    R.string.app_name,
                    R.string.app_name) {
                @Override
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    // isAdded() guards against drawer events that arrive after the fragment has
                    // been removed, when getActivity() would be null.
                    if (isAdded()) {
                        getActivity().supportInvalidateOptionsMenu();
                        // Closing also triggers DrawerRefresher, the same as opening.
                        DrawerRefresher.refresh(getActivity());
                    }
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    if (isAdded()) {
                        getActivity().supportInvalidateOptionsMenu();
                        DrawerRefresher.refresh(getActivity());
                        if (profileImage != null) {
                            // A null or blank URL falls back to the bundled profile_pic drawable;
                            // otherwise the image is loaded with imageOptions.
                            if (settings.getProfileImageUrl() != null && settings.getProfileImageUrl().trim().length() > 0
                                    && !settings.getProfileImageUrl().equals("")) {
                                d_2.a().a(settings.getProfileImageUrl(), profileImage, imageOptions);
                            }
                            else {
                                profileImage.setImageResource(R.drawable.profile_pic);
                            }
                        }
                        // Email and name are read from settings on every open, so changes made
                        // elsewhere show the next time the drawer opens.
                        emailText.setText(settings.getUserEmail());
                        nameText.setText(settings.getUserName());
                    }
                }
            };
            // Posting defers syncState until the layout has handled its pending work, so the
            // toggle indicator matches the drawer's actual state.
            this.drawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    drawerToggle.syncState();
                }
            });
            // The toggle is registered as the listener; the open and close overrides above only
            // run through this.
            this.drawerLayout.setDrawerListener(drawerToggle);
        }
    }

    @Override
    public void onClick(View v) {
        // Used only by the five menu rows, which are registered in onViewCreated.
        clearRowSelection();
        v.setSelected(true);
        onRowSelected(v.getId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // settings is created here, before onViewCreated and before any drawer callback reads it.
        View view = inflater.inflate(R.layout.list, null);
        settings = new AppPrefs(getActivity());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        profileImage = (ImageView) view.findViewById(R.id.ivProfile);
        imageOptions = new com.b.a.b.c_2.a_2().a(R.drawable.profile_pic)
                .b(R.drawable.profile_pic).a(true).b(true).c(true).a(new com.b.a.b.c.b_2(300))
                .a();
        TextView customerCareButton = (TextView) view.findViewById(R.id.copyright);
        customerCareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://homepage.example/")));
            }
        });

        taskRow = (TextView) view.findViewById(R.id.row_task);
        payoutRow = (TextView) view.findViewById(R.id.row_payout);
        historyRow = (TextView) view.findViewById(R.id.row_history);
        supportRow = (TextView) view.findViewById(R.id.row_support);
        aboutRow = (TextView) view.findViewById(R.id.row_about);
        emailText = (TextView) view.findViewById(R.id.emailId);
        nameText = (TextView) view.findViewById(R.id.nameTV);
        RelativeLayout userDetailsRL = (RelativeLayout) view.findViewById(R.id.userDetailsRL);
        userDetailsRL.setOnClickListener(profileListener);
        ImageView logoutIV = (ImageView) view.findViewById(R.id.logoutIV);
        logoutIV.setOnClickListener(logoutListener);


        // The task row starts highlighted; onClick and profileListener change the highlight later.
        taskRow.setSelected(true);
        taskRow.setOnClickListener(this);
        payoutRow.setOnClickListener(this);
        historyRow.setOnClickListener(this);
        supportRow.setOnClickListener(this);
        aboutRow.setOnClickListener(this);
        TextStyler.applyTextStyle(taskRow, getActivity());
        TextStyler.applyTextStyle(payoutRow, getActivity());
        TextStyler.applyTextStyle(historyRow, getActivity());
        TextStyler.applyTextStyle(supportRow, getActivity());
        TextStyler.applyTextStyle(aboutRow, getActivity());

        couponInput = (EditText) view.findViewById(R.id.couponET);
        TextView couponButton = (TextView) view.findViewById(R.id.couponEnter);
        TextStyler.applyTextStyle(couponButton, getActivity());
        TextStyler.applyTextStyle(couponInput, getActivity());
        TextView footerTextView = (TextView) view.findViewById(R.id.copyright);
        TextStyler.applyFooterStyle(footerTextView, getActivity());

        couponButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty box shows no_coupon_msg and sends nothing; whitespace-only text is not
                // empty and is submitted.
                if (!couponInput.getText().toString().equals("")) {
                    submitCoupon();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.no_coupon_msg), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
