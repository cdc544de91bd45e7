// Stand-in for Twitter Kit's TwitterLoginButton: a click opens OAuthActivity for request code 140, and a(...) turns its result into the callback.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;

import com.twitter.sdk.android.core.e;
import com.twitter.sdk.android.core.k;
import com.twitter.sdk.android.core.r;
import com.twitter.sdk.android.core.u;

public class TwitterLoginButton extends Button {
    static final int REQUEST_CODE = 140;

    private e<u> callback;

    public TwitterLoginButton(Context context) {
        super(context);
    }

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwitterLoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCallback(e<u> callback) {
        this.callback = callback;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        Context context = getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        ((Activity) context).startActivityForResult(new Intent(context, OAuthActivity.class), REQUEST_CODE);
        return true;
    }

    /** onActivityResult: RESULT_OK with OAuthActivity's user id and name signs in, anything else fails. */
    public void a(int requestCode, int resultCode, Intent data) {
        // Without a callback the result is dropped silently, whereas Twitter Kit's button throws
        // IllegalStateException on click when no callback is set.
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(OAuthActivity.EXTRA_USER_ID)) {
            callback.a(new k<u>(new u(data.getLongExtra(OAuthActivity.EXTRA_USER_ID, 0),
                    data.getStringExtra(OAuthActivity.EXTRA_USER_NAME))));
        } else {
            callback.a(new r("Authorization failed, request was canceled."));
        }
    }
}
