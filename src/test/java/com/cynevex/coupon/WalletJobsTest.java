/*
 * Exercises the wallet's recharge, data and payout dialogs through a signed-in main activity,
 * finding each dialog by a view it holds. funded builds a balance by redeeming drawer codes and
 * then signing in again. otherPayouts, tapCard and productDetails walk into the payout dialog,
 * while verifyPhone and ok answer the verification and message dialogs. Each step that waits on
 * the app goes through until or settle, which move the main looper's clock forward so that
 * layouts, spinner callbacks and server replies arrive. reset and restoreSpinners set and clear a
 * system property and statics around each test.
 */
package com.cynevex.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.InputType;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.cynevex.coupon.utils.AppPrefs;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Issue 9: the wallet, recharge and payout dialogs (RechargePayoutDialog), reached from the title bar and the
 * drawer of a signed-in user, with the phone verification (PermissionChecker, Digits) and rate prompt in front.
 * Balances come from the sign-up bonus and the seed's coupon codes redeemed in the drawer; the data balance and the
 * recharge modes of three accounts come from the seed's "accounts".
 */
@RunWith(RobolectricTestRunner.class)
public class WalletJobsTest extends AppTestBase {

    /** The device's contacts app: one contact with an Indian number. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Whatever the query, the provider answers with one row holding only the phone number
         * column; the recharge test expects the app to turn +91 98765-43210 into the ten digits
         * 9876543210.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[] {"+91 98765-43210"});
            return cursor;
        }
        /**
         * The pick flow uses only query, so the other operations return empty answers.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Spinners report a selection on their next layout, as on a device (not at once, as Robolectric's default).
     * rateLaterTapped is what the rate prompt's Later sets: the gate tests start without it.
     */
    @Before
    public void reset() {
        // Set before each test and cleared in restoreSpinners, so other test classes in the same
        // JVM keep Robolectric's default.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // True keeps the rate prompt out of the way; tests that exercise the prompt set it back to
        // false first.
        MainFragmentActivity.rateLaterTapped = true;
        // The list is static and would otherwise keep cards from an earlier test's payout dialog.
        AppPrefs.giftcardList.clear();
    }

    @After
    public void restoreSpinners() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    // ---- jobs ----

    @Test
    public void rechargeFromDrawerWithPickedContactAfterVerification() throws Exception {
        // After funding the balance is 20, which the recharge dialog shows; the recharge of 5
        // below leaves 15.
        MainFragmentActivity main = funded("wallet-recharge@example.com", "WELCOME10");
        // The drawer's payout row opens the same recharge dialog as the wallet row.
        main.findViewById(R.id.row_payout).performClick();
        Dialog recharge = dialogWithView(R.id.rechargeTV);
        assertTrue(text(recharge).contains("Recharge") && text(recharge).contains("20"));
        // Registering the provider under the contacts authority makes the app's query of the
        // picked URI reach Contacts.
        Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
        recharge.findViewById(R.id.pickContactIV).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The data URI is arbitrary, because Contacts answers every query with its one number.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        assertEquals("9876543210", field(recharge, R.id.mobileNumET).getText().toString());
        // select sets the position and then runs the looper, so the spinner's listener fires on
        // layout.
        select((Spinner) recharge.findViewById(R.id.operatorSP), 2);
        field(recharge, R.id.amountET).setText("5");
        recharge.findViewById(R.id.rechargeTV).performClick();
        // The recharge needs the phone verified first, so verifyPhone answers those dialogs before
        // the server call happens.
        verifyPhone();
        until(() -> showing("Recharge of 5 for 9876543210 is on its way.") != null);
        // 20 minus 5 gives 15, both in the stored prefs and in the title bar.
        assertEquals("15", new AppPrefs(main).getBalance());
        assertEquals("15", ((TextView) main.findViewById(R.id.balanceTV)).getText().toString());
    }

    @Test
    public void internationalRechargeSendsTheShownPrefix() throws Exception {
        MainFragmentActivity main = funded("wallet-intl@example.com", "WELCOME10");
        main.findViewById(R.id.walletTR).performClick();
        final Dialog recharge = dialogWithView(R.id.rechargeTV);
        final Spinner operators = (Spinner) recharge.findViewById(R.id.operatorSP);
        // This account's operator list has 4 entries that come from the server, so the test waits
        // for them.
        until(() -> operators.getAdapter().getCount() == 4);
        assertEquals("+91", ((TextView) recharge.findViewById(R.id.intCountryCodeTV)).getText().toString());
        // The amount row is hidden because the amount comes from the values spinner.
        assertEquals(View.GONE, recharge.findViewById(R.id.amountTR).getVisibility());
        View rechargeButton = recharge.findViewById(R.id.rechargeTV);
        rechargeButton.performClick();
        // The first tap has no number, so the number check fails.
        assertEquals(string(R.string.enter_valid_number), ShadowToast.getTextOfLatestToast());
        field(recharge, R.id.intMobileNumET).setText("9876543210");
        rechargeButton.performClick();
        // Now the number passes, and with no operator chosen yet the operator check fails.
        assertEquals(string(R.string.select_valid_operator), ShadowToast.getTextOfLatestToast());
        final Spinner values = (Spinner) recharge.findViewById(R.id.acharyaCircleSP);
        select(operators, 1);
        // Each operator loads its own recharge values: 3 for operator 1 and 2 for operator 2.
        until(() -> values.getAdapter().getCount() == 3);
        select(operators, 2);
        until(() -> values.getAdapter().getCount() == 2);
        select(values, 1);
        // Position 1 of operator 2's list shows 30; position 0 is then chosen, and the message
        // below reports 10.
        assertEquals("30", ((TextView) values.getSelectedView().findViewById(R.id.text1)).getText().toString());
        select(values, 0);
        rechargeButton.performClick();
        verifyPhone();
        // The sent number is the shown +91 prefix followed by the ten digits.
        until(() -> showing("Recharge of 10 for +919876543210 is on its way.") != null);
        ok("Recharge of 10");
        // An operator with no recharge values leaves no amount to recharge with.
        select(operators, 3);
        // Waiting for the progress dialog to go makes sure operator 3's empty list has finished
        // loading.
        until(() -> dialogWithView(R.id.progress) == null);
        assertEquals(0, values.getAdapter().getCount());
        rechargeButton.performClick();
        assertEquals(string(R.string.enter_valid_amount), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void acharyaRechargeWithPasswordAndTheChecks() throws Exception {
        final MainFragmentActivity main = funded("wallet-acharya@example.com", "WELCOME10");
        main.findViewById(R.id.userDetailsRL).performClick();
        // The details screen's password row shows up only after the details load.
        until(() -> main.findViewById(R.id.passwordTR) != null);
        main.findViewById(R.id.passwordTR).performClick();
        Dialog password = dialogWithView(R.id.tvForgotPwd);
        field(password, R.id.etnewPass).setText("4321");
        password.findViewById(R.id.btChange).performClick();
        // Waits until the prefs record the new password before the wallet is opened.
        until(() -> new AppPrefs(main).isPasswordSet());
        main.findViewById(R.id.walletTR).performClick();
        Dialog recharge = dialogWithView(R.id.rechargeTV);
        // The recharge dialog opened with a password set shows the password row and the circle
        // spinner in place of the operator spinner.
        assertEquals(View.VISIBLE, recharge.findViewById(R.id.passwordTR).getVisibility());
        assertEquals(View.VISIBLE, recharge.findViewById(R.id.acharyaCircleTR).getVisibility());
        assertEquals(View.GONE, recharge.findViewById(R.id.operatorSP).getVisibility());
        View rechargeButton = recharge.findViewById(R.id.rechargeTV);
        // Nine digits fail the number check; ten pass it, and the amount check fails next.
        field(recharge, R.id.mobileNumET).setText("987654321");
        rechargeButton.performClick();
        assertEquals(string(R.string.enter_valid_number), ShadowToast.getTextOfLatestToast());
        field(recharge, R.id.mobileNumET).setText("9876543210");
        rechargeButton.performClick();
        assertEquals(string(R.string.enter_valid_amount), ShadowToast.getTextOfLatestToast());
        // Circle 3, operator 1 and an amount of 5 fill the form, so only the password check is
        // left to fail.
        select((Spinner) recharge.findViewById(R.id.acharyaCircleSP), 3);
        select((Spinner) recharge.findViewById(R.id.acharyaOperatorSP), 1);
        field(recharge, R.id.amountET).setText("5");
        rechargeButton.performClick();
        assertEquals(string(R.string.enter_valid_password), ShadowToast.getTextOfLatestToast());
        // The 4321 set above passes the password check, and the recharge goes on to verification.
        field(recharge, R.id.mojoPasswordET).setText("4321");
        rechargeButton.performClick();
        verifyPhone();
        until(() -> showing("Recharge of 5 for 9876543210 is on its way.") != null);
        assertEquals("15", new AppPrefs(main).getBalance());
    }

    @Test
    public void walletBelowMinimumThenDataPlansRedeemThenDataBelow100() throws Exception {
        // Not funded, so this account holds only its 10 from the seed, below the recharge minimum
        // of 20.
        final MainFragmentActivity main = signIn("wallet-data@example.com");
        main.findViewById(R.id.walletTR).performClick();
        Dialog wallet = dialogWithView(R.id.walletMsgTV);
        assertEquals("Rs 10", ((TextView) wallet.findViewById(R.id.amountTV)).getText().toString());
        assertEquals("You need to have a minimum balance of Rs 20 in your wallet to recharge.",
                ((TextView) wallet.findViewById(R.id.walletMsgTV)).getText().toString());
        // With too little balance, the dialog's button only closes it.
        wallet.findViewById(R.id.rechargeTV).performClick();
        assertFalse(wallet.isShowing());

        main.findViewById(R.id.dataTR).performClick();
        until(() -> dialogWithView(R.id.dataPlanLL) != null);
        final Dialog plans = dialogWithView(R.id.dataPlanLL);
        // The data balance of 150 MB comes from the seed's accounts.
        assertEquals("150 MB", ((TextView) plans.findViewById(R.id.amountTV)).getText().toString());
        ViewGroup rows = (ViewGroup) plans.findViewById(R.id.dataPlanLL);
        // Two plans are listed; the first, 100 MB for Rs 10, can be redeemed, while the second's
        // redeem button is invisible.
        assertEquals(2, rows.getChildCount());
        assertTrue(text(rows.getChildAt(0)).contains("100 MB") && text(rows.getChildAt(0)).contains("Rs 10"));
        assertEquals(View.INVISIBLE, rows.getChildAt(1).findViewById(R.id.redeemTV).getVisibility());
        // Redeeming 100 MB adds Rs 10: the balance goes from 10 to 20 and the data from 150 to 50
        // MB.
        rows.getChildAt(0).findViewById(R.id.redeemTV).performClick();
        until(() -> !plans.isShowing());
        assertEquals("Congratulations you have successfully redeemed data to your main balance.",
                ShadowToast.getTextOfLatestToast());
        assertEquals("20", ((TextView) main.findViewById(R.id.balanceTV)).getText().toString());
        assertEquals("50MB", ((TextView) main.findViewById(R.id.dataBalTV)).getText().toString());

        // With 50 MB left, the data row shows the minimum message instead of plans.
        main.findViewById(R.id.dataTR).performClick();
        Dialog data = dialogWithView(R.id.walletMsgTV);
        assertEquals("50 MB", ((TextView) data.findViewById(R.id.amountTV)).getText().toString());
        assertEquals("You must have minimum 100 MB to redeem data balance to your wallet.",
                ((TextView) data.findViewById(R.id.walletMsgTV)).getText().toString());
    }

    @Test
    public void otherPayoutsByCountryAndTabs() throws Exception {
        // False lets the rate prompt appear, which blocks the first country change below.
        MainFragmentActivity.rateLaterTapped = false;
        Dialog payouts = otherPayouts(funded("wallet-country@example.com", "WELCOME10"));
        assertEquals("Paytm wallet|Amazon voucher", cardNames(payouts));
        payouts.findViewById(R.id.productsTV).performClick();
        assertEquals("Google Play", products(payouts));
        Spinner countries = (Spinner) payouts.findViewById(R.id.countrySp);
        select(countries, 1);
        // The selection stays at 0 because the rate prompt came up instead; after Later, the same
        // select takes effect.
        assertEquals(0, countries.getSelectedItemPosition());
        dialogWithView(R.id.appirater_rate_later_button).findViewById(R.id.appirater_rate_later_button).performClick();
        select(countries, 1);
        assertEquals("United States", countries.getSelectedItem());
        // Country 1's product and card lists replace those of country 0.
        assertEquals("Steam", products(payouts));
        payouts.findViewById(R.id.giftcardTV).performClick();
        assertEquals("PayPal", cardNames(payouts));
    }

    @Test
    public void paytmPayoutThenTheBalanceCheck() throws Exception {
        // Two codes give enough balance for the payout, which leaves 5.
        MainFragmentActivity main = funded("wallet-paytm@example.com", "WELCOME10", "FESTIVE25");
        Dialog payouts = otherPayouts(main);
        tapCard(payouts, "Paytm wallet");
        verifyPhone();
        Dialog paytm = dialogWithView(R.id.etoldPassPaytm);
        assertEquals(EMAIL_INPUT, field(paytm, R.id.etoldPassPaytm).getInputType());
        assertEquals(View.VISIBLE, paytm.findViewById(R.id.paytmSpl).getVisibility());
        field(paytm, R.id.etoldPassPaytm).setText("9876543210");
        // The number label shows once a number is typed.
        assertEquals(View.VISIBLE, paytm.findViewById(R.id.numberTV).getVisibility());
        paytm.findViewById(R.id.btChange).performClick();
        until(() -> showing("Paytm payout requested for 9876543210.") != null);
        assertEquals("5", new AppPrefs(main).getBalance());
        ok("Paytm payout requested");
        // The number verified for the first payout is not asked again.
        tapCard(payouts, "Paytm wallet");
        // On the second tap the verification dialog is skipped, and the balance message comes up
        // instead.
        assertNull(showing(string(R.string.verify_mobile_msg)));
        assertNotNull(showing(string(R.string.sufficient_mojo_msg)));
    }

    @Test
    public void paypalPayoutOffersTheAddressSavedInSettings() throws Exception {
        MainFragmentActivity main = funded("wallet-paypal@example.com", "WELCOME10", "FESTIVE25");
        main.findViewById(R.id.userDetailsRL).performClick();
        until(() -> main.findViewById(R.id.paypalSettingTR) != null);
        main.findViewById(R.id.paypalSettingTR).performClick();
        Dialog settings = dialogWithView(R.id.etoldPass);
        field(settings, R.id.etoldPass).setText("me@pay.example");
        settings.findViewById(R.id.btChange).performClick();
        // Saving the settings is asynchronous, so the test waits until the prefs hold the new
        // address.
        until(() -> new AppPrefs(main).getPaypalEmail().equals("me@pay.example"));
        Dialog payouts = otherPayouts(main);
        // Country 1 is the one whose card list holds the row tapped next.
        select((Spinner) payouts.findViewById(R.id.countrySp), 1);
        tapCard(payouts, "PayPal");
        verifyPhone();
        Dialog paypal = dialogWithView(R.id.etoldPass);
        assertEquals(EMAIL_INPUT, field(paypal, R.id.etoldPass).getInputType());
        // The payout field is filled in from the address saved in settings.
        assertEquals("me@pay.example", field(paypal, R.id.etoldPass).getText().toString());
        paypal.findViewById(R.id.btChange).performClick();
        until(() -> showing("PayPal payout requested for me@pay.example.") != null);
    }

    @Test
    public void couponPayoutWithOtp() throws Exception {
        MainFragmentActivity main = funded("wallet-coupon@example.com", "WELCOME10", "FESTIVE25");
        Dialog payouts = otherPayouts(main);
        tapCard(payouts, "Amazon voucher");
        verifyPhone();
        // After verification, the payout dialog's content frame shows the OTP row and the coupon
        // payout title.
        assertEquals(View.VISIBLE, payouts.findViewById(R.id.otpTR).getVisibility());
        assertEquals(string(R.string.coupon_payout), ((TextView) payouts.findViewById(R.id.content_frame).findViewById(R.id.dialogTitle)).getText().toString());
        View submit = payouts.findViewById(R.id.btChange);
        submit.performClick();
        // With the number empty, the compulsory-fields check fails.
        assertEquals(string(R.string.fields_compulsary_msg), ShadowToast.getTextOfLatestToast());
        field(payouts, R.id.etoldPass).setText("9876543210");
        submit.performClick();
        // The first valid submit asks the server to send an OTP to the number.
        until(() -> showing("An OTP has been sent to 9876543210.") != null);
        ok("An OTP has been sent");
        assertEquals("Mobile #: 9876543210", ((TextView) payouts.findViewById(R.id.mobileTV)).getText().toString());
        assertEquals(string(R.string.six_digit_otp), field(payouts, R.id.etnewPass).getHint().toString());
        submit.performClick();
        // The number has been sent, but with the OTP still empty the same check fails again.
        assertEquals(string(R.string.fields_compulsary_msg), ShadowToast.getTextOfLatestToast());
        JSONArray outbox = outbox();
        // The newest outbox message is this OTP's, addressed as the number, a colon and the text.
        String sms = outbox.getString(outbox.length() - 1);
        assertTrue(sms.startsWith("9876543210: "));
        // The OTP is the message's last six characters, matching the six-digit hint.
        field(payouts, R.id.etnewPass).setText(sms.substring(sms.length() - 6));
        submit.performClick();
        until(() -> showing("Amazon coupon will be sent to 9876543210.") != null);
        assertEquals(View.GONE, payouts.findViewById(R.id.otpTR).getVisibility());
        ok("Amazon coupon");
        // The verified number is stored as the payout mobile, and 15 remains.
        assertEquals("9876543210", new AppPrefs(main).getPayoutMobile());
        assertEquals("15", new AppPrefs(main).getBalance());
    }

    @Test
    public void otpCheckWithoutConnectionWarnsWithNoProgressLeft() throws Exception {
        MainFragmentActivity main = funded("wallet-otp-offline@example.com", "WELCOME10", "FESTIVE25");
        Dialog payouts = otherPayouts(main);
        tapCard(payouts, "Amazon voucher");
        verifyPhone();
        field(payouts, R.id.etoldPass).setText("9876543210");
        payouts.findViewById(R.id.btChange).performClick();
        until(() -> showing("An OTP has been sent to 9876543210.") != null);
        ok("An OTP has been sent");
        field(payouts, R.id.etnewPass).setText("123456");
        String baseUrl = System.getProperty("coupon.baseUrl");
        // Points the app's base URL where the test expects the connection to fail, so the OTP
        // check cannot reach the server.
        System.setProperty("coupon.baseUrl", "http://127.0.0.1:9/");
        try {
            new AppPrefs(main);
            payouts.findViewById(R.id.btChange).performClick();
            until(() -> showing(string(R.string.internet_connection_msg)) != null);
        } finally {
            // The finally block restores the property and constructs AppPrefs again, so later
            // tests get the server back even if the wait times out.
            System.setProperty("coupon.baseUrl", baseUrl);
            new AppPrefs(main);
        }
        // The failed request leaves no progress dialog behind.
        assertNull(dialogWithView(R.id.progress));
        ok(string(R.string.internet_connection_msg));
        // Confirming the connection message finishes the activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void productOfferLinkAndGiftCardPayouts() throws Exception {
        MainFragmentActivity main = funded("wallet-product@example.com", "WELCOME10", "FESTIVE25");
        Dialog payouts = otherPayouts(main);
        payouts.findViewById(R.id.productsTV).performClick();
        Dialog details = productDetails(payouts);
        // The details come from the first product's offer image.
        assertEquals("Play gift card of Rs 80", ((TextView) details.findViewById(R.id.textTitle)).getText().toString());
        // The image opens the offer link and closes the details dialog.
        details.findViewById(R.id.dialogIV).performClick();
        assertEquals(Uri.parse("https://play.example/card"), shadowOf(main).getNextStartedActivity().getData());
        assertFalse(details.isShowing());
        // This button goes through phone verification, and the message that follows is confirmed.
        productDetails(payouts).findViewById(R.id.tvUpdateAge).performClick();
        verifyPhone();
        ok(string(R.string.sufficient_mojo_msg));
        // This button asks for confirmation; the confirmed payout is requested for the account's
        // email and leaves 5.
        productDetails(payouts).findViewById(R.id.tvUpdateReferer).performClick();
        Dialog confirm = showing(string(R.string.want_payout));
        confirm.findViewById(R.id.btChange).performClick();
        until(() -> showing("Google Play payout requested for wallet-product@example.com.") != null);
        assertEquals("5", new AppPrefs(main).getBalance());
    }

    @Test
    public void unverifiedRechargeGoesThroughRatePromptAndVerification() throws Exception {
        MainFragmentActivity.rateLaterTapped = false;
        MainFragmentActivity main = funded("wallet-verify@example.com", "WELCOME10");
        main.findViewById(R.id.walletTR).performClick();
        Dialog recharge = dialogWithView(R.id.rechargeTV);
        field(recharge, R.id.mobileNumET).setText("9876543210");
        field(recharge, R.id.amountET).setText("10");
        View rechargeButton = recharge.findViewById(R.id.rechargeTV);
        rechargeButton.performClick();
        // Cancel closes the prompt, and no recharge is sent.
        dialogWithView(R.id.appirater_cancel_button).findViewById(R.id.appirater_cancel_button).performClick();
        assertNull(dialogWithView(R.id.appirater_cancel_button));
        // On a device with no store app, Rate still closes the prompt.
        shadowOf(main.getApplication()).checkActivities(true);
        rechargeButton.performClick();
        dialogWithView(R.id.appirater_rate_button).findViewById(R.id.appirater_rate_button).performClick();
        assertNull(dialogWithView(R.id.appirater_rate_button));
        // With activity checks off, Rate starts the store's market URI for this package.
        shadowOf(main.getApplication()).checkActivities(false);
        rechargeButton.performClick();
        dialogWithView(R.id.appirater_rate_button).findViewById(R.id.appirater_rate_button).performClick();
        assertEquals(Uri.parse("market://details?id=" + main.getPackageName()), shadowOf(main).getNextStartedActivity().getData());
        rechargeButton.performClick();
        dialogWithView(R.id.appirater_rate_later_button).findViewById(R.id.appirater_rate_later_button).performClick();
        // Later sets the flag, so the next tap goes straight on to verification.
        assertTrue(MainFragmentActivity.rateLaterTapped);
        rechargeButton.performClick();
        Dialog verify = showing(string(R.string.verify_mobile_msg));
        verify.findViewById(R.id.btChange).performClick();
        assertFalse(verify.isShowing());
        // A five-digit number is refused with a toast.
        enterPhoneNumber("98765");
        assertEquals("Please enter a valid phone number.", ShadowToast.getTextOfLatestToast());
        rechargeButton.performClick();
        // Cancel in the verification dialog leaves the activity running.
        showing(string(R.string.verify_mobile_msg)).findViewById(R.id.btCancel).performClick();
        assertFalse(main.isFinishing());
        rechargeButton.performClick();
        verifyPhone();
        until(() -> showing("Recharge of 10 for 9876543210 is on its way.") != null);
    }

    @Test
    public void accountPickStoresTheAccountAndClosesProgress() throws Exception {
        final MainFragmentActivity main = funded("wallet-account@example.com", "WELCOME10");
        main.findViewById(R.id.walletTR).performClick();
        // A result for request 1000 carrying an account name is delivered directly; the app stores
        // the name as the email and keeps a progress dialog up until its server call ends.
        shadowOf(main).callOnActivityResult(1000, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "picked@example.com"));
        assertEquals("picked@example.com", new AppPrefs(main).getEmail());
        assertNotNull(dialogWithView(R.id.progress));
        until(() -> dialogWithView(R.id.progress) == null);
    }

    // ---- helpers ----

    /** What a keyboard is told of an email field (the layout's textEmailAddress). */
    private static final int EMAIL_INPUT = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;

    /** Signs in, redeems the coupon codes in the drawer, and signs in again to load the new balance. */
    private static MainFragmentActivity funded(String account, String... codes) throws Exception {
        // A first sign-in, whose activity serves only to redeem the codes.
        MainFragmentActivity main = signIn(account);
        for (String code : codes) {
            final EditText input = (EditText) main.findViewById(R.id.couponET);
            input.setText(code);
            main.findViewById(R.id.couponEnter).performClick();
            // The field clearing is taken as the sign that the code was handled, before the next
            // code is entered.
            until(() -> input.getText().length() == 0);
        }
        // Signing in again loads the balance the codes produced, so the caller gets the newer
        // activity.
        return signIn(account);
    }

    /** Opens the recharge dialog from the wallet row, its other-payouts link, and waits for the countries. */
    private static Dialog otherPayouts(MainFragmentActivity main) throws Exception {
        main.findViewById(R.id.walletTR).performClick();
        // The other-payouts link is inside the recharge dialog, which is found by the link itself.
        dialogWithView(R.id.otherPayoutsTV).findViewById(R.id.otherPayoutsTV).performClick();
        final Dialog payouts = dialogWithView(R.id.countrySp);
        // The gift card rows are built after the country data arrives, so the dialog is returned
        // only once it has rows.
        until(() -> ((ViewGroup) payouts.findViewById(R.id.giftcardParentLL)).getChildCount() > 0);
        return payouts;
    }

    private static String cardNames(Dialog payouts) {
        ViewGroup rows = (ViewGroup) payouts.findViewById(R.id.giftcardParentLL);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Names are joined in row order with | between them; two rows give "A|B".
            names.append(i > 0 ? "|" : "").append(((TextView) rows.getChildAt(i).findViewById(R.id.giftcardNameTV)).getText());
        }
        return names.toString();
    }

    private static String products(Dialog payouts) throws Exception {
        // Settling first lets the product list lay out after a tab or country change.
        settle();
        return text(payouts.findViewById(R.id.productRV));
    }

    /** Taps the first price card of the named gift card row. */
    private static void tapCard(Dialog payouts, String name) throws Exception {
        ViewGroup rows = (ViewGroup) payouts.findViewById(R.id.giftcardParentLL);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.giftcardNameTV)).getText().toString().equals(name)) {
                final ViewPager pager = (ViewPager) rows.getChildAt(i).findViewById(R.id.payoutPager);
                // The pager builds its pages during layout, so the test waits for the first page;
                // that page's first child is the first price card.
                until(() -> pager.getChildCount() > 0);
                ((ViewGroup) pager.getChildAt(0)).getChildAt(0).performClick();
                return;
            }
        }
        // A missing row fails here with its name, rather than returning without a tap.
        throw new AssertionError("no card " + name);
    }

    private static Dialog productDetails(Dialog payouts) throws Exception {
        settle();
        ViewGroup list = (ViewGroup) payouts.findViewById(R.id.productRV);
        // Always opens the first product's offer.
        list.getChildAt(0).findViewById(R.id.offerIV).performClick();
        return dialogWithView(R.id.tvUpdateReferer);
    }

    /** The user verifies the phone: taps Verify in the verification dialog, then enters the number in Digits' dialog. */
    private static void verifyPhone() throws Exception {
        // Verification comes after a server round or a prompt, so the test waits for its dialog.
        until(() -> showing(string(R.string.verify_mobile_msg)) != null);
        showing(string(R.string.verify_mobile_msg)).findViewById(R.id.btChange).performClick();
        enterPhoneNumber("9876543210");
        // Settling lets the verified number reach the app before the flow goes on.
        settle();
    }

    private static void ok(String message) throws Exception {
        // The message's button is tapped, and settling then lets what follows appear.
        showing(message).findViewById(R.id.btChange).performClick();
        settle();
    }

    private static void select(Spinner spinner, int position) throws Exception {
        // With real spinner selection, setSelection reports on the next layout, so settle runs the
        // looper for the listener to fire.
        spinner.setSelection(position);
        settle();
    }

    /** Runs the main looper with the clock moving (layout passes, server answers) until the condition holds. */
    private static void until(Callable<Boolean> condition) throws Exception {
        // 15 s of wall-clock time at most; each round moves the looper 50 ms and sleeps 10 ms so
        // server threads can answer.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    private static void settle() throws Exception {
        // 200 ms of looper time covers a layout pass and posted callbacks, but not replies from
        // other threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** The newest dialog on screen whose texts hold the text. */
    private static Dialog showing(String shown) {
        // When several dialogs show the text, the newest one is returned; null when none does.
        return newestDialog(dialog -> text(dialog).contains(shown));
    }

    private static String text(Dialog dialog) {
        return text(decor(dialog));
    }

    /** The visible texts under the view, joined by "|". */
    private static String text(View view) {
        return String.join("|", texts(view));
    }

    private static EditText field(Dialog dialog, int id) {
        return (EditText) dialog.findViewById(id);
    }

    private static String string(int id) {
        // Reads strings through the application, since the static helpers have no activity.
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
