/*
 * Lists social sharing tasks for the current `socialType` and runs a share flow for each row,
 * chosen by the static `mode`: a Facebook link share (1), a Twitter login followed by a tweet
 * composer (2), a Google Play services share of a downloaded image (3), or a direct submit (4).
 * `onResume` reloads the shared `AppPrefs.socialOffers` list, which `RowAdapter` wraps, so rows
 * change whenever `loadTasks` refills it. Every share that reports success, whether through the
 * Facebook callback or `onActivityResult`, ends in `submitShare`, which posts `postId` to the
 * server. Facebook and Twitter logins, and a Google callback after a requested sign-in, send the
 * user's profile through `postSocialProfile`. `onActivityResult` passes every result on to the
 * stored Twitter button and the Facebook `CallbackManager`.
 */
package com.cynevex.coupon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.b.d_2;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.cynevex.coupon.services.ApiClient;
import com.cynevex.coupon.services.ResponseCallback;
import com.cynevex.coupon.utils.AppPrefs;
import com.cynevex.coupon.utils.BaseFragment;
import com.cynevex.coupon.utils.DialogUtils;
import com.cynevex.coupon.utils.ResponseParser;
import com.cynevex.coupon.utils.SocialOffer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SignInButton;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class SocialFragment extends BaseFragment implements
        com.google.android.gms.common.api.c_2.b_2,
        com.google.android.gms.common.api.c_2.c_3,
        com.google.android.gms.common.api.g<com.google.android.gms.plus.b_2.a_2> {

    /**
     * Request code for auto Google Play Services error resolution.
     */
    private static final int REQUEST_CODE_RESOLVE_ERR = 5533;
    /**
     * Request code for the tweet composer started by the Twitter login callback. A Google share
     * uses the literal 5534 instead, and both codes lead to `submitShare` on `RESULT_OK`.
     */
    private static final int REQUEST_CODE_SHARE = 141;
    // Google sign-in states
    private static final int STATE_DEFAULT = 0;
    /**
     * `STATE_SIGN_IN` makes the next `a(ConnectionResult)` call `resolveSignIn` at once.
     * `STATE_IN_PROGRESS`, set while a resolution activity is open, stops `a(ConnectionResult)`
     * from replacing the stored intent and error code.
     */
    private static final int STATE_SIGN_IN = 1;
    private static final int STATE_IN_PROGRESS = 2;
    /**
     * Set by the Google sign-in click and again in `onActivityResult`. `a(Bundle)` posts the
     * Google profile only while it is true and then clears it. `onActivityResult` also uses it to
     * start `shareImage` once after a successful resolution.
     */
    private boolean signInRequested = false;
    private RowAdapter adapter;
    private ListView listView;
    private TextView emptyView;
    /**
     * Id of the task being shared, stored as text (`task.postId + ""`). It is set before every
     * share so that `submitShare`, which may run later from a callback, sends the right row's id.
     */
    private String postId;
    /**
     * The Twitter button of the row last shared in mode 2, kept so `onActivityResult` can hand the
     * login result back to it. It stays null until a mode 2 click.
     */
    private TwitterLoginButton twitterButton;
    /**
     * Created only by `initFacebookShare`, that is, only when `socialType` is "facebook" at
     * `onCreateView`. While null, `getView` registers no Facebook login callback and
     * `onActivityResult` skips forwarding.
     */
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
    /**
     * Static and set outside this class. It is sent as "type" when loading tasks and as
     * "socialType" with profiles and share submits. A null or empty value closes the page on
     * resume.
     */
    public static String socialType;
    /**
     * Static inputs to `shareImage`, which runs on a worker thread. A click handler copies them
     * from a task before that thread starts.
     */
    private static String shareImageUrl;
    private static String shareTitle;
    /**
     * Static selector for the share path of every row: 1 Facebook, 2 Twitter, 3 Google image
     * share, 4 direct submit. It also picks which login button `getView` shows. Any other value
     * makes a share click do nothing beyond the 5000 ms disable.
     */
    public static int mode;
    AppPrefs session;
    /**
     * Built by `buildApiClient` in each `onCreateView`, with this fragment registered as its
     * listener. The `a(...)` callbacks below receive its events.
     */
    private com.google.android.gms.common.api.c_2 apiClient;
    /**
     * Restored from "sign_in_progress" in the saved state and otherwise starts at `STATE_DEFAULT`
     * (0).
     */
    private int signInState;
    /**
     * Resolution intent from the latest `ConnectionResult`. While it is null, `resolveSignIn`
     * shows the error dialog instead of launching anything.
     */
    private PendingIntent signInIntent;
    /**
     * Error code of the latest `ConnectionResult`, read by `createErrorDialog`. It stays 0 until a
     * `ConnectionResult` arrives.
     */
    private int errorCode;
    /**
     * Registered on each row's Facebook login button when `callbackManager` exists. Login results
     * reach it through that `CallbackManager`, which `onActivityResult` feeds. On success it asks
     * the Graph API for the logged-in user's own profile and posts it.
     */
    private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            // `newMeRequest` targets the user who owns the fresh access token. Nothing is sent
            // until `executeAsync` below.
            GraphRequest request = GraphRequest.newMeRequest(
                    loginResult.getAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(
                                final JSONObject object,
                                GraphResponse response) {

                            // A failed request (no network, an error reply) has no object and
                            // posts nothing. optString returns "" for a field the response lacks,
                            // so missing values are posted as empty strings.
                            if (object == null) {
                                return;
                            }
                            String name = object.optString("name");
                            String email = object.optString("email");
                            String gender = object.optString("gender");
                            String dob = object.optString("birthday");
                            // Positional order must match `postSocialProfile`: name, dob, email,
                            // friends count, gender, location. Facebook supplies no friends count
                            // or location, so those slots are empty strings.
                            postSocialProfile(name, dob, email, "", gender, "");
                        }
                    });
            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,name,email,gender, birthday");
            request.setParameters(parameters);
            // Returns at once. `onCompleted` runs later, when the Graph reply arrives.
            request.executeAsync();
        }

        @Override
        public void onCancel() {
            Toast.makeText(getActivity(), "Facebook login cancelled", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(FacebookException e) {
            Toast.makeText(getActivity(), "Facebook login failed. Try Again", Toast.LENGTH_SHORT)
                    .show();
        }
    };

    /**
     * Reads exactly six positional values in the order fullName, dob, email, friendsCount, gender,
     * location. Fewer than six throws `ArrayIndexOutOfBoundsException` before anything is sent.
     * For example, the Twitter path passes (name, "", mail, "120", "", location). User id and
     * tokens come from the session, and the social type from the static `socialType`.
     */
    private void postSocialProfile(String... socialParams) {
        String userId = session.getUserId();
        String socialName = socialType;
        String full_name = socialParams[0];
        String dob = socialParams[1];
        String mail = socialParams[2];
        String frnCount = socialParams[3];
        String gender = socialParams[4];
        String location = socialParams[5];


        // A `LinkedHashMap` iterates in insertion order, so the parameters keep the order they are
        // put in below.
        Map<String, String> params = new LinkedHashMap<String, String>();

        params.put("userId", userId);
        params.put("socialType", socialName);
        params.put("fullName", full_name);
        params.put("email", mail);
        params.put("friendsCount", frnCount);
        params.put("gender", gender);
        params.put("location", location);
        params.put("dob", dob);
        params.put("token", session.getToken());
        params.put("auth_token", session.getAuthToken());

        // The target URL is the session's base URL joined with its profile path.
        ApiClient.getInstance(getActivity()).post(
                session.getBaseUrl() + session.getPostProfilePath(), params,
                new ResponseCallback() {
                    @Override
                    public void onResponse(String response) {


                    }
                });

    }

    /**
     * Only id 0 is used, by `resolveSignIn`. If Play services reports `errorCode` as
     * user-recoverable, its own dialog is shown, and a resolution it starts returns under
     * `REQUEST_CODE_RESOLVE_ERR` to `onActivityResult`. Otherwise a plain alert is shown.
     * Cancelling the first dialog or pressing close on the alert resets `signInState`, so later
     * failures are not resolved automatically. Any other id returns an empty `Dialog`.
     */
    private Dialog createErrorDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case 0:
                if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {


                    dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, getActivity(),
                            REQUEST_CODE_RESOLVE_ERR, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    Log.e("Robin", "Google Play services resolution cancelled");
                                    signInState = STATE_DEFAULT;
                                }
                            }
                    );
                } else {
                    dialog = new AlertDialog.Builder(getActivity())
                            .setMessage(
                                    "Google Play services is not available.  This application will close.")
                            .setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {


                                    Log.e("Robin", "Google Play services error could not be resolved: " + errorCode);
                                    signInState = STATE_DEFAULT;

                                }
                            }).create();
                }
                break;
            default:
                dialog = new Dialog(getActivity());

                break;
        }
        return dialog;
    }


    /**
     * Fetches the task list for `socialType`. The progress dialog stays up until the reply handler
     * dismisses it.
     */
    private void loadTasks() {
        ((MainFragmentActivity) getActivity()).showProgressDialog();

        // Removing the list from itself empties it. Since the adapter wraps this same list, old
        // rows disappear on the next refresh, before the reply arrives.
        AppPrefs.socialOffers.removeAll(AppPrefs.socialOffers);
        Map<String, String> params = new LinkedHashMap<String, String>();
        String userId = session.getUserId();
        params.put("userId", userId);
        params.put("type", socialType);
        params.put("token", session.getToken());
        params.put("auth_token", session.getAuthToken());
        ApiClient.getInstance(getActivity()).post(session.getBaseUrl() + session.getTasksPath(),
                params, new ResponseCallback() {
                    @Override
                    public void onResponse(String response) {
                        // A null response is treated as a network failure. The dialog call is
                        // wrapped so an exception there still lets the progress dialog be
                        // dismissed below.
                        if (response == null) {
                            try {
                                DialogUtils.showNoInternetDialog(getActivity());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            ResponseParser parser = new ResponseParser();
                            // The reply can arrive after the fragment is detached. The parse and
                            // all view updates are then skipped.
                            if (getActivity() != null) {
                                parser.parse(getActivity(), response);
                                // Status "2" means the session expired. "1" and any other status
                                // both just refresh the list from `AppPrefs.socialOffers` as it
                                // stands after `parse`.
                                if (parser.status.equals("2")) {
                                    DialogUtils.showSessionExpiredDialog(getActivity());
                                } else if (parser.status.equals("1")) {
                                    adapter.notifyDataSetChanged();
                                } else {
                                    adapter.notifyDataSetChanged();
                                }

                                // The empty-state text shows whenever the shared list has no rows
                                // after parsing, whatever the status was.
                                if (AppPrefs.socialOffers.size() <= 0) {

                                    emptyView.setText(getString(R.string.notask_available));
                                    emptyView.setVisibility(View.VISIBLE);
                                } else {
                                    emptyView.setVisibility(View.GONE);
                                }


                            }
                        }
                        // The reply may arrive after the user left the page.
                        if (getActivity() != null) {
                            ((MainFragmentActivity) getActivity()).dismissProgressDialog();
                        }
                    }
                });
    }

    /**
     * The SDK is initialized before the `CallbackManager` and `ShareDialog` are created. The
     * dialog's outcome comes back through the same `callbackManager` that `onActivityResult`
     * forwards to. A successful share goes straight to `submitShare`.
     */
    private void initFacebookShare() {
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(getActivity());

        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                submitShare();
            }

            @Override
            public void onCancel() {
                Toast.makeText(getActivity(), "Facebook sharing cancelled.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException e) {
                Toast.makeText(getActivity(), "Sharing on Facebook failed. Try Again", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds a link share with the app name as title, a fixed store URL and a fixed description.
     * It uses the `ShareDialog` from `initFacebookShare`. The mode 1 click wraps this call in
     * try/catch, so an exception here is only logged.
     */
    private void shareLink() {


        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentTitle(getString(R.string.app_name))
                .setContentUrl(
                        Uri.parse("https://play.google.com/store/apps/details?id=com.mojo.theapp"))
                .setContentDescription("Earn recharges on the go.")
                .build();


        shareDialog.show(content);

    }


    /**
     * Passes this fragment once for each listener interface it implements, plus an API with its
     * options, then builds the client. Nothing in this method calls `e()`. `onStart` does.
     */
    private com.google.android.gms.common.api.c_2 buildApiClient() {
        return new com.google.android.gms.common.api.c_2.a_2(getActivity())
                .a((com.google.android.gms.common.api.c_2.b_2) this)
                .a((com.google.android.gms.common.api.c_2.c_3) this)
                .a(com.google.android.gms.plus.c_2.c, com.google.android.gms.plus.c_2.a_2.a().a()).b();
    }

    /**
     * The state is set to in-progress before launching, so connection failures arriving meanwhile
     * do not overwrite `signInIntent`. If sending fails, the state becomes `STATE_SIGN_IN` and
     * `e()` is called. A failure result then reaches `a(ConnectionResult)`, which calls this
     * method again with the fresh intent. With no stored intent, the error dialog built from
     * `errorCode` is shown instead.
     */
    private void resolveSignIn() {
        if (signInIntent != null) {
            try {
                signInState = STATE_IN_PROGRESS;
                getActivity().startIntentSenderForResult(signInIntent.getIntentSender(),
                        REQUEST_CODE_RESOLVE_ERR, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                Log.i("Robin",
                        "Sign in intent could not be sent: " + e.getLocalizedMessage());

                signInState = STATE_SIGN_IN;
                apiClient.e();
            }
        } else {

            createErrorDialog(0).show();
        }
    }

    /**
     * Posts the shared task's `postId` with the user id, `socialType` and session tokens to the
     * share-submit path. The reply's "status" picks the outcome. "2" shows the session-expired
     * dialog and "0" shows the server message. Any other status shows a follow-up dialog offering
     * to share a returned link, or just the message when no link is given.
     */
    public void submitShare() {
        ((MainFragmentActivity) getActivity()).showProgressDialog();
        Map<String, String> params = new LinkedHashMap<String, String>();
        String userId = session.getUserId();
        params.put("userId", userId);
        params.put("socialType", socialType);
        params.put("id", postId);
        params.put("token", session.getToken());
        params.put("auth_token", session.getAuthToken());
        ApiClient.getInstance(getActivity()).post(
                session.getBaseUrl() + session.getShareSubmitPath(), params,
                new ResponseCallback() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null) {
                            try {
                                JSONObject resObj = new JSONObject(response);
                                // `getString` throws for a missing "status" or "message". The
                                // outer catch logs the exception, no dialog appears, and the
                                // progress dialog is still dismissed below.
                                if (resObj.getString("status").equals("2")) {
                                    DialogUtils.showSessionExpiredDialog(getActivity());
                                } else {
                                    String message = resObj.getString("message");
                                    if (resObj.getString("status").equals("0")) {
                                        // An empty server message is replaced by the app name, so
                                        // the dialog is never blank.
                                        if (message.equals("")) {
                                            message = getString(R.string.app_name);
                                        }
                                        DialogUtils.showMessageDialog(getActivity(), message, true);
                                    } else {
                                        // `optString` returns "" for a missing "link", so a
                                        // missing link and an empty link both fall through to the
                                        // plain message dialog.
                                        if (!resObj.optString("link").equals("")) {
                                            final String link = resObj.getString("link");
                                            // The text to share is the reply's "text", a newline,
                                            // then the link. A missing "text" throws and lands in
                                            // the outer catch.
                                            final String shareText = resObj.getString("text") + "\n"
                                                    + link;
                                            if (message.equals("")) {
                                                message = "MojoTheApp " + getString(R.string.share_txt) + ": "
                                                        + link;
                                            }

                                            // The code treats index 0 of the returned list as the
                                            // `Dialog`, and indexes 1 and 2 as its share and
                                            // cancel buttons. A null list means no buttons are
                                            // wired.
                                            final ArrayList<Object> results = DialogUtils
                                                    .showInfoDialogWithResult(getActivity(), message
                                                            + "\n" + link);

                                            if (results != null) {
                                                final Dialog dialog = (Dialog) results.get(0);
                                                Button share = (Button) results.get(1);
                                                Button cancel = (Button) results.get(2);

                                                share.setVisibility(View.VISIBLE);
                                                share.setText(getString(R.string.share_txt));
                                                cancel.setVisibility(View.VISIBLE);
                                                cancel.setText(getString(R.string.cancel));
                                                share.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // A plain `ACTION_SEND` of text, with no chooser.
                                                        // The dialog is dismissed only after `startActivity`
                                                        // returns.
                                                        Intent sendIntent = new Intent();
                                                        sendIntent.setAction(Intent.ACTION_SEND);
                                                        sendIntent.setType("text/plain");
                                                        sendIntent.putExtra(Intent.EXTRA_TEXT,
                                                                shareText);
                                                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "MojoTheApp");
                                                        startActivity(sendIntent);
                                                        dialog.dismiss();
                                                    }
                                                });
                                                cancel.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog.dismiss();
                                                    }
                                                });

                                            }
                                        } else {

                                            DialogUtils.showMessageDialog(getActivity(), message, true);
                                        }
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            DialogUtils.showNoInternetDialog(getActivity());
                        }
                        // The reply may arrive after the user left the page.
                        if (getActivity() != null) {
                            ((MainFragmentActivity) getActivity()).dismissProgressDialog();
                        }
                    }
                });

    }

    /**
     * The int argument is not read. Each call goes to `apiClient.e()`, the same call `onStart` and
     * `resolveSignIn`'s failure branch make.
     */
    @Override
    public void a(int cause) {
        apiClient.e();
    }

    /**
     * `friendsCount` and `fullName` take `e()` and `f()` of the object returned for `apiClient`.
     * If that object is null, they stay 0 and "". For example, values 12 and "Ann" post ("Ann",
     * "", "", "12", "", "") when a sign-in was requested. The state always returns to
     * `STATE_DEFAULT`.
     */
    @Override
    public void a(Bundle connectionHint) {
        Log.i("Robin", "onConnected");
        int friendsCount = 0;
        String fullName = "";
        com.google.android.gms.plus.a.a.a_2 currentPerson = null;
        if (com.google.android.gms.plus.c_2.f.a(apiClient) != null) {
            currentPerson = com.google.android.gms.plus.c_2.f.a(apiClient);

            friendsCount = currentPerson.e();
            fullName = currentPerson.f();
        }

        // Passes this fragment to the returned object's `a()`. This fragment implements the
        // matching `g` interface, so its `a(peopleData)` below receives the reply.
        com.google.android.gms.plus.c_2.f.a(apiClient, null).a(this);


        if (signInRequested) {
            signInRequested = false;


            postSocialProfile(fullName, "", "", friendsCount + "", "", "");


        }

        signInState = STATE_DEFAULT;


    }

    /**
     * Stores the failure's intent (`d()`) and code (`c()`) for `resolveSignIn` and
     * `createErrorDialog`.
     */
    @Override
    public void a(ConnectionResult result) {
        Log.i("Robin", "onConnectionFailed: ConnectionResult.getErrorCode() = " + result.c());

        if (signInState != STATE_IN_PROGRESS) {
            // We do not have an intent in progress so we should store the latest
            // error resolution intent for use when the sign in button is clicked.
            signInIntent = result.d();
            errorCode = result.c();

            if (signInState == STATE_SIGN_IN) {
                resolveSignIn();
            }
        }
    }

    /**
     * `b().f()` equal to 0 takes the first branch. Any other value is only logged, with `b()` in
     * the message.
     */
    @Override
    public void a(com.google.android.gms.plus.b_2.a_2 peopleData) {
        if (peopleData.b().f() == 0) {
            peopleData.c().c();
        } else {
            Log.e("Robin", "Error requesting visible circles: " + peopleData.b());
        }
    }

    /**
     * The catch swallows any exception, for instance when the fragment is detached and
     * `getActivity()` returns null.
     */
    @Override
    public void cleanUp() {
        try {
            ((MainFragmentActivity) getActivity()).dismissProgressDialog();
        } catch (Exception e) {
        }

    }

    /**
     * Runs on a worker thread; both callers start it with new Thread. It downloads shareImageUrl
     * into "attachment.jpeg" at the root of external storage, then starts a share under request
     * code 5534. Any failure while downloading falls back to a text-only share.
     */
    public void shareImage() {

        // These are declared outside the try so the finally block can close the stream and
        // disconnect the connection.
        FileOutputStream output = null;
        HttpURLConnection connection = null;
        File file = null;
        Uri uri = null;



        try {
            File root = Environment.getExternalStorageDirectory();

            // A fixed name means each share replaces the previous download. Any existing file is
            // deleted and recreated first.
            file = new File(root, "attachment.jpeg");
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            output = new FileOutputStream(file);

            // download the share image into the file
            connection = (HttpURLConnection) new URL(
                    shareImageUrl.trim()).openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            InputStream input = connection.getInputStream();
            byte[] buffer = new byte[1024];
            int bufferLength = 0;
            // `read` returns -1 at end of stream, which ends the loop. Data is copied in chunks of
            // up to 1024 bytes.
            while ((bufferLength = input.read(buffer)) > 0) {
                output.write(buffer, 0, bufferLength);
            }
            // The finally block closes `output` again, and closing an already closed
            // `FileOutputStream` does nothing.
            output.close();
            input.close();


            // `uri` is set only after the whole copy, so any exception above leaves it null.
            uri = Uri.fromFile(file);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // A download that threw midway leaves the file and connection open otherwise.
            try {
                if (output != null) {
                    output.close();
                }
            } catch (Exception e) {
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        try {
            if (shareTitle == null) {
                // Fallback title used when the task gave none. It is also stored into the static
                // field, so it stays for later shares.
                shareTitle = "Mojo : TheApp";
            }

            getActivity().getContentResolver();

            // A download that failed leaves uri null (a part-written file is not shared), and an
            // empty download leaves a zero-length file; both take the title-only branch below.
            if (uri != null && file.length() > 0) {


                try {
                    // The first attempt shares the file: the title, the file `Uri` passed to
                    // `b()`, and type "image/jpg". If building or starting it throws, the retry
                    // below passes the image URL to `c()` with type "text/plain" instead.
                    com.google.android.gms.plus.d.a_2 builder = new com.google.android.gms.plus.d.a_2(getActivity());
                    builder.a((CharSequence) shareTitle);
                    builder.b(uri);

                    builder.a("image/jpg");
                    // All three branches use request code 5534. `onActivityResult` calls
                    // `submitShare` for `RESULT_OK` and shows `msg_not_posted` otherwise.
                    startActivityForResult(builder.a(), 5534);
                } catch (Exception e) {
                    e.printStackTrace();
                    com.google.android.gms.plus.d.a_2 builder = new com.google.android.gms.plus.d.a_2(getActivity());
                    builder.a((CharSequence) shareTitle);
                    builder.c(Uri.parse(shareImageUrl));

                    builder.a("text/plain");
                    startActivityForResult(builder.a(), 5534);
                }
            } else {
                com.google.android.gms.plus.d.a_2 builder = new com.google.android.gms.plus.d.a_2(getActivity());
                builder.a("text/plain");
                builder.a((CharSequence) shareTitle);
                startActivityForResult(builder.a(), 5534);
            }
        } catch (Exception e) {
            e.printStackTrace();

            // This method runs off the main thread, so the failure dialog is posted to the list
            // view to run on the UI thread.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    DialogUtils.showMessageDialog(getActivity(), getString(R.string.sharing_failed), true);

                }
            });
        }


    }

    /**
     * Handles three request codes, then passes every result to the Twitter button and the Facebook
     * `CallbackManager`, whatever its code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_RESOLVE_ERR:
                // A successful resolution moves to `STATE_SIGN_IN`. If the user had asked to
                // share, the flag is cleared and `shareImage` starts on a worker thread, using the
                // title, image URL and `postId` the sign-in click stored.
                if (resultCode == Activity.RESULT_OK) {
                    signInState = STATE_SIGN_IN;
                    if (signInRequested) {
                        signInRequested = false;
                        Thread shareThread = new Thread(new Runnable() {
                            @Override
                            public void run() {

                                shareImage();
                            }
                        });
                        shareThread.start();


                    }
                } else {
                    signInState = STATE_DEFAULT;

                }

                // `signInRequested` is set again so the next `a(Bundle)` callback posts the Google
                // profile, and `e()` is called. This runs after any result code, including a
                // cancelled resolution.
                if (!apiClient.j()) {
                    signInRequested = true;
                    apiClient.e();
                }


                break;
            case REQUEST_CODE_SHARE:
                if (resultCode == Activity.RESULT_OK) {
                    submitShare();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.sharing_failed),
                            Toast.LENGTH_LONG).show();
                }
                break;

            // Literal request code used by every `startActivityForResult` in `shareImage`.
            case 5534:
                if (resultCode == Activity.RESULT_OK) {
                    submitShare();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.msg_not_posted),
                            Toast.LENGTH_LONG).show();
                }
                break;

            default:
                break;

        }

        // Set only after a mode 2 click, so earlier results are not forwarded here.
        if (twitterButton != null) {
            twitterButton.a(requestCode, resultCode, data);

        }


        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }


    }

    /**
     * Builds the page in code: a list filling the layout and a centred empty-state text on top of
     * it. `session` is created before the adapter and before any load, because `loadTasks`,
     * `getView` and the callbacks all read it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        RelativeLayout view = new RelativeLayout(getActivity());
        view.setBackgroundColor(getResources().getColor(R.color.light_grey));
        listView = new ListView(getActivity());

        session = new AppPrefs(getActivity());

        listView.setCacheColorHint(Color.TRANSPARENT);
        // The adapter wraps the static shared list itself, so `loadTasks`' changes show after
        // `notifyDataSetChanged`.
        adapter = new RowAdapter(getActivity(),
                AppPrefs.socialOffers);
        listView.setAdapter(adapter);
        listView.setBackgroundColor(getResources().getColor(R.color.light_grey));

        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setDivider(getActivity().getResources().getDrawable(android.R.color.transparent));
        listView.setDividerHeight((int) getResources().getDimension(R.dimen.abc_action_bar_icon_vertical_padding_material));
        listView.setSelector(android.R.color.transparent);
        // The same action-bar padding dimension is used for the left, top and right padding and
        // the divider height. The bottom padding is 0.
        listView.setPadding((int) getResources().getDimension(R.dimen.abc_action_bar_icon_vertical_padding_material), (int) getResources().getDimension(R.dimen.abc_action_bar_icon_vertical_padding_material), (int) getResources().getDimension(R.dimen.abc_action_bar_icon_vertical_padding_material), 0);
        view.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.MATCH_PARENT));
        view.addView(listView, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.MATCH_PARENT));


        emptyView = new TextView(getActivity());
        emptyView.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setTextColor(getResources().getColor(R.color.app_text_color));
        emptyView.setVisibility(View.GONE);
        view.addView(emptyView);

        if (savedInstanceState != null) {
            signInState = savedInstanceState.getInt("sign_in_progress", STATE_DEFAULT);
        }

        // Built on every view creation, before `onStart` calls `e()` on it.
        apiClient = buildApiClient();

        // Facebook sharing is set up only for the "facebook" type. For other types, `shareDialog`
        // and `callbackManager` stay null.
        if (socialType != null && socialType.equals("facebook")) {
            initFacebookShare();
        }

        return view;
    }

    /**
     * Binds one row per `SocialOffer`. It picks which login or share button to show from `mode`
     * and the current login state, and wires each button to its share flow.
     */
    class RowAdapter extends ArrayAdapter<SocialOffer> {

        private com.b.a.b.c_2 imageOptions = new com.b.a.b.c_2.a_2()
                .a(true)
                .b(true)
                .c(true)
                .a(new com.b.a.b.c.b_2(300))
                .a();

        public RowAdapter(Context context, ArrayList<SocialOffer> tasks) {
            super(context, R.layout.list_row_social_layout, tasks);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            session = new AppPrefs(getActivity());
            final SocialOffer task = getItem(position);
            getItem(position);
            // Views are inflated and looked up only for a new row. Recycled rows reuse the holder
            // stored in the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_row_social_layout, parent, false);
                holder.title = (TextView) convertView.findViewById(R.id.tvApp);
                holder.reward = (TextView) convertView.findViewById(R.id.tvreward);
                holder.details = (TextView) convertView.findViewById(R.id.tvDetails);
                holder.selectButton = (TextView) convertView.findViewById(R.id.btSelect);
                holder.icon = (ImageView) convertView.findViewById(R.id.row_icon);
                holder.difficulty = (TextView) convertView.findViewById(R.id.tvDifficulty);
                holder.difficulty.setVisibility(View.GONE);
                holder.signInButton = (SignInButton) convertView.findViewById(R.id.sign_in_button);
                holder.facebookLoginButton = (LoginButton) convertView.findViewById(R.id.login_button);
                holder.twitterLoginButton = (TwitterLoginButton) convertView.findViewById(R.id.twitter_login_button);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Hidden again on every bind as well as at creation, so a recycled row never shows it.
            holder.difficulty.setVisibility(View.GONE);
            holder.title.setText(task.name);
            holder.details.setText(task.details);
            holder.selectButton.setText(getString(R.string.share_txt));

            // A currency name that is non-empty and not "mojo" in any case is prefixed to the
            // reward, for example "Points" and "50" give "Points 50". `Html.fromHtml` is applied
            // to that text. Otherwise the reward is shown alone after a coin icon.
            if (session.getCurrencyName().equalsIgnoreCase("mojo") == false && !session.getCurrencyName().equals("")) {
                holder.reward.setText(Html.fromHtml(session.getCurrencyName() + " " + task.reward));
            } else {
                holder.reward.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.menu_coin), null, null, null);
                holder.reward.setText(task.reward);
            }

            try {
                // Mode 3 shows the Google sign-in button in place of share while `apiClient.i()`
                // is false. Mode 1 shows the Facebook login button while there is no current
                // access token. Every other case hides all three login buttons and shows share.
                // The try keeps a failing check from breaking the row.
                if (mode == 3 && !apiClient.i()) {
                    holder.signInButton.setVisibility(View.VISIBLE);
                    holder.selectButton.setVisibility(View.GONE);

                } else if (mode == 1 && AccessToken.getCurrentAccessToken() == null) {
                    holder.facebookLoginButton.setVisibility(View.VISIBLE);
                    holder.selectButton.setVisibility(View.GONE);
                } else {
                    holder.signInButton.setVisibility(View.GONE);
                    holder.facebookLoginButton.setVisibility(View.GONE);
                    holder.twitterLoginButton.setVisibility(View.GONE);
                    holder.selectButton.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A final copy of the holder, which the click listeners and delayed tasks below
            // capture.
            final ViewHolder row = holder;


            holder.facebookLoginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    row.facebookLoginButton.setEnabled(false);
                    ((MainFragmentActivity) getActivity()).showProgressDialog();
                    // Re-enables the button and hides the progress dialog after 5000 ms, whatever
                    // the login outcome, unless the user left the page by then.
                    row.selectButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            row.facebookLoginButton.setEnabled(true);
                            if (getActivity() != null) {
                                ((MainFragmentActivity) getActivity()).dismissProgressDialog();
                            }
                        }
                    }, 5000);

                }
            });

            // Registered only when `initFacebookShare` ran, so login results reach
            // `facebookCallback`.
            if (callbackManager != null) {
                holder.facebookLoginButton.registerCallback(callbackManager, facebookCallback);
            }

            // Disables the button for 5000 ms and shows the progress dialog. If both `j()` and
            // `i()` are false, it stores the task's share data, flags the sign-in and calls
            // `resolveSignIn`. If `j()` is true, it only shows the connecting message. If only
            // `i()` is true, nothing else happens.
            holder.signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    row.signInButton.setEnabled(false);
                    ((MainFragmentActivity) getActivity()).showProgressDialog();
                    row.selectButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            row.signInButton.setEnabled(true);
                            if (getActivity() != null) {
                                ((MainFragmentActivity) getActivity()).dismissProgressDialog();
                            }
                        }
                    }, 5000);

                    if (!apiClient.j()) {
                        if (!apiClient.i()) {
                            // Stored before resolving because onActivityResult starts shareImage
                            // once sign-in succeeds, shareImage reads these static fields and
                            // its share result sends postId through submitShare.
                            shareTitle = task.shareTitle;
                            shareImageUrl = task.shareImageUrl;
                            postId = task.postId + "";
                            signInRequested = true;
                            row.signInButton.setEnabled(false);
                            row.signInButton.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    row.signInButton.setEnabled(true);
                                }
                            }, 5000);
                            resolveSignIn();
                        }
                    } else {
                        Toast.makeText(getContext(), getString(R.string.connecting_google_plus_msg), Toast.LENGTH_LONG).show();

                    }
                }
            });

            // After a successful Twitter login, the callback fetches user data and posts fields
            // `d`, `a`, `b` and `c` of its `z` object as full name, email, friends count and
            // location. It then opens the tweet composer with this row's title and image URL under
            // `REQUEST_CODE_SHARE`. Both failure callbacks do nothing.
            row.twitterLoginButton.setCallback(new com.twitter.sdk.android.core.e<com.twitter.sdk.android.core.u>() {
                @Override
                public void a(com.twitter.sdk.android.core.k<com.twitter.sdk.android.core.u> result) {

                    new com.twitter.sdk.android.core.n(result.a).c()
                            .show(result.a.a(), false, false, false,
                                    new com.twitter.sdk.android.core.e<com.twitter.sdk.android.core.a.i>() {

                                        @Override
                                        public void a(com.twitter.sdk.android.core.k<com.twitter.sdk.android.core.a.i> userResult) {
                                            String full_name = userResult.a.z.d;
                                            String mail = (userResult.a.z.a);
                                            String frnCount = userResult.a.z.b + "";
                                            String location = userResult.a.z.c;

                                            postSocialProfile(full_name, "", mail, frnCount, "", location);

                                        }

                                        @Override
                                        public void a(com.twitter.sdk.android.core.r twitterException) {
                                        }
                                    });

                    try {
                        Intent intent = new com.twitter.sdk.android.tweetcomposer.o.a_2(getActivity())
                                .a(task.shareTitle)
                                .a(new URL(task.shareImageUrl))
                                .a();
                        // A malformed image URL skips the composer and is only logged, so no share
                        // result comes back.
                        startActivityForResult(intent, REQUEST_CODE_SHARE);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }


                }

                @Override
                public void a(com.twitter.sdk.android.core.r exception) {


                }
            });


            // Sets `postId` for this row, then runs the flow for the current `mode`. Each flow
            // except 4 reaches `submitShare` only through a later success callback or activity
            // result.
            holder.selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // Disabled for 5000 ms to block repeated clicks. For modes 1 and 2 the delayed
                    // task leaves the progress dialog up; other modes dismiss it there while the
                    // page is still open.
                    row.selectButton.setEnabled(false);
                    ((MainFragmentActivity) getActivity()).showProgressDialog();

                    row.selectButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if (mode != 2 && mode != 1 && getActivity() != null) {
                                ((MainFragmentActivity) getActivity()).dismissProgressDialog();

                            }
                            row.selectButton.setEnabled(true);
                        }
                    }, 5000);

                    postId = task.postId + "";

                    switch (mode) {

                        case 1:
                            try {
                                shareLink();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case 2:
                            // Kept so `onActivityResult` can hand the login result to this button.
                            // `performClick` starts the login, whose callback opens the composer.
                            twitterButton = row.twitterLoginButton;
                            row.twitterLoginButton.performClick();

                            break;

                        case 3:

                            // Copied into the static fields before the thread starts, because
                            // `shareImage` reads them there.
                            shareTitle = task.shareTitle;
                            shareImageUrl = task.shareImageUrl;
                            // `shareImage` downloads over the network, which Android does not
                            // allow on the main thread, so it runs on a new thread.
                            Thread shareThread = new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    shareImage();
                                }
                            });
                            shareThread.start();

                            break;

                        case 4:
                            // Submits directly, with no external share step.
                            submitShare();
                            break;

                        default:
                            break;
                    }
                }
            });

            if (holder.icon != null) {
                // An image is requested only for a non-blank icon URL. The success override calls
                // the default handling and then sets `adjustViewBounds` on the row's icon.
                if (task.iconUrl != null && task.iconUrl.trim().length() > 0) {
                    d_2.a().a(task.iconUrl, holder.icon,
                            imageOptions, new com.b.a.b.f.c_2() {
                                @Override
                                public void a(
                                        String imageUri,
                                        View view)

                                {
                                    super.a(imageUri, view);
                                }

                                @Override
                                public void a(
                                        String imageUri,
                                        View view,
                                        Bitmap loadedImage)

                                {
                                    super.a(imageUri, view,
                                            loadedImage);



                                    row.icon.setAdjustViewBounds(true);
                                }

                                @Override
                                public void a(
                                        String imageUri,
                                        View view,
                                        com.b.a.b.a.b_2 failReason)

                                {
                                    super.a(imageUri, view,
                                            failReason);

                                }
                            });

                }

            }
            return convertView;

        }

        /**
         * Views of one row, looked up once at inflation and reused when the row is recycled.
         */
        private class ViewHolder {
            TextView title;
            TextView reward;
            TextView selectButton;
            TextView details;
            TextView difficulty;
            ImageView icon;
            SignInButton signInButton;
            LoginButton facebookLoginButton;
            TwitterLoginButton twitterLoginButton;
        }

    }

    @Override
    public void onPause() {
        // Dismissed here so a progress dialog left by a share flow or a pending request does not
        // stay over another page.
        super.onPause();
        ((MainFragmentActivity) getActivity()).dismissProgressDialog();


    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainFragmentActivity) getActivity()).hideOfferViews();

        // Tasks are reloaded on every resume. With no type, the current fragment is closed, but
        // only when the back stack has at least one entry.
        if (socialType != null && !socialType.equals("")) {
            loadTasks();
        } else {
            MainFragmentActivity root = (MainFragmentActivity) getActivity();
            if (root.getSupportFragmentManager().getBackStackEntryCount() >= 1) {
                root.closeCurrentFragment();
            }
        }
        // This runs right after `loadTasks` has emptied the shared list, so stale rows clear
        // before the reply arrives.
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onStart() {
        super.onStart();

        // Called on every start and paired with the check in `onStop`. Callbacks from it reach the
        // `a(...)` methods above.
        apiClient.e();

    }

    @Override
    public void onStop() {
        super.onStop();

        // g() is called while connected or still connecting; onStart calls e() without a check.
        if (apiClient.i() || apiClient.j()) {
            apiClient.g();
        }
    }

}
