/*
 * Builds a help screen whose three tappable rows open a Zendesk knowledge base, a dialog that
 * creates a ticket or shows earlier ones, and a Zopim live chat. onCreateView inflates the layout,
 * creates the preference reader and initialises Zendesk with the user's identity, then routes taps
 * on the rows to this fragment's onClick, which dispatches by view id. All three paths read
 * e-mail, phone or name from the same prefs field, so it must be set in onCreateView before any
 * tap. The inner SubjectConfiguration gives Zendesk requests a subject naming the app.
 */
package com.cynevex.coupon;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.BaseZendeskFeedbackConfiguration;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.requests.RequestActivity;
import com.zendesk.sdk.support.SupportActivity;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.util.ArrayList;

public class HelpFragment extends com.cynevex.coupon.utils.BaseFragment implements View.OnClickListener {
    private TextView kbText;
    private TextView rtText;
    private TextView lcText;
    private com.cynevex.coupon.utils.AppPrefs prefs;

    /**
     * Initialises the shared ZendeskConfig singleton with URL, app id and OAuth values from string
     * resources, then sets an identity; this runs each time the view is created.
     */
    private void initZendesk() {
        ZendeskConfig.INSTANCE.init(this.getActivity(), this.getString(R.string.zd_url), this.getString(R.string.zd_appid), this.getString(R.string.zd_oauth), new ZendeskCallback() {
            public void logSuccess(String msg) {
                com.cynevex.coupon.utils.Logger.log("Success" + msg);
            }

            @Override
            public void onError(ErrorResponse errorResponse) {
                com.cynevex.coupon.utils.Logger.log("Error" + errorResponse.getStatus() + "======" + errorResponse.getResponseBody() + "=g=====" +
                        errorResponse.getResponseBodyType() + "=dd=====" + errorResponse.isHTTPError() + "====sds=====" + errorResponse.isConversionError() + "==s===" +
                        errorResponse.isNetworkError());
            }

            @Override
            public void onSuccess(Object result) {
                // The callback result is cast to String before it is logged.
                logSuccess((String) result);
            }
        });
        // Identify the user to Zendesk by e-mail, phone number and app clone number
        Identity identity = new AnonymousIdentity.Builder()
                .withEmailIdentifier(this.prefs.getEmail() + "-" + this.prefs.getPhoneNumber() + "-" + this.getString(R.string.mojo_clone_number))
                .withExternalIdentifier(this.prefs.getPhoneNumber() + "-" + this.getString(R.string.mojo_clone_number)).build();
        ZendeskConfig.INSTANCE.setIdentity(identity);
    }

    private void showKnowledgeBase() {
        // The contact configuration is set before the support screen opens, so requests started
        // from there get the app-name subject.
        ZendeskConfig.INSTANCE.setContactConfiguration(new SubjectConfiguration());
        new SupportActivity.Builder().show(this.getActivity());
    }

    private void showTicketDialog() {
        ArrayList<Object> result = com.cynevex.coupon.utils.DialogUtils.showInfoDialogWithResult
                (this.getActivity(), "Do you want to create a new ticket or want to check your previous ones?");
        // A null result means no dialog is shown; otherwise the list is read by position as
        // dialog, create button and history button.
        if (result != null) {
            final Dialog dialog = (Dialog) result.get(0);
            Button createButton = (Button) result.get(1);
            Button historyButton = (Button) result.get(2);
            // The second button is made visible here because it serves as the history button.
            historyButton.setVisibility(View.VISIBLE);
            createButton.setText("Create New");
            createButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // The dialog is dismissed before the next screen starts; this button starts it
                    // through the host activity, the history button through the fragment.
                    HelpFragment.this.getActivity().startActivity(new Intent(HelpFragment.this.getActivity(), ContactZendeskActivity.class));
                }
            });
            historyButton.setText("History");
            historyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    HelpFragment.this.startActivity(new Intent(HelpFragment.this.getActivity(), RequestActivity.class));
                }
            });
            dialog.setCancelable(true);
            dialog.show();
            // This runs before either button can be tapped, so a new ticket gets the subject
            // configuration.
            ZendeskConfig.INSTANCE.setContactConfiguration(new SubjectConfiguration());
        }
    }

    private void startLiveChat() {
        // Visitor details are set before the chat opens, with the phone number joined to the clone
        // number just as in the Zendesk identifiers.
        ZopimChat.setVisitorInfo(new VisitorInfo.Builder().email(this.prefs.getEmail())
                .name(this.prefs.getName()).phoneNumber(this.prefs.getPhoneNumber() + "-" + this.getString
                        (R.string.mojo_clone_number)).build());
        // The chat department is named by the app_name string.
        ZopimChat.SessionConfig config = new ZopimChat.SessionConfig().department(this
                        .getString(R.string.app_name));
        ZopimChatActivity.startActivity(this.getActivity(), config);
    }

    @Override
    public void cleanUp() {
    }

    @Override
    public void onClick(View v) {
        // Taps from any view other than these three rows do nothing.
        if (v.getId() == R.id.kbRL) {
            this.showKnowledgeBase();
        } else if (v.getId() == R.id.rtRL) {
            this.showTicketDialog();
        } else if (v.getId() == R.id.lcRL) {
            this.startLiveChat();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent the inflated view is not attached to the container.
        View v = inflater.inflate(R.layout.help_fragment, null);
        this.prefs = new com.cynevex.coupon.utils.AppPrefs(this.getActivity());
        this.initZendesk();
        ((RelativeLayout) v.findViewById(R.id.kbRL)).setOnClickListener(this);
        ((RelativeLayout) v.findViewById(R.id.rtRL)).setOnClickListener(this);
        ((RelativeLayout) v.findViewById(R.id.lcRL)).setOnClickListener(this);
        this.kbText = (TextView) v.findViewById(R.id.kbTV);
        this.rtText = (TextView) v.findViewById(R.id.rtTV);
        this.lcText = (TextView) v.findViewById(R.id.lcTV);
        ((MainFragmentActivity) this.getActivity()).bannerManager.showBackButton();
        return v;
    }

    /**
     * Each time the fragment resumes, the host hides its offer views.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainFragmentActivity) this.getActivity()).hideOfferViews();
    }

    class SubjectConfiguration extends BaseZendeskFeedbackConfiguration {
        @Override
        public String getRequestSubject() {
            // With an app_name of "Coupons" the subject reads "Request processed on Coupons".
            return "Request processed on " + HelpFragment.this.getString(R.string.app_name);
        }
    }
}
