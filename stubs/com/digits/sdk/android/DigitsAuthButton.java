// Stand-in for Digits' DigitsAuthButton; phone verification is not rebuilt, so a click reports a failure to the callback.
package com.digits.sdk.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class DigitsAuthButton extends Button {
    private AuthCallback callback;

    public DigitsAuthButton(Context context) {
        super(context);
    }

    public DigitsAuthButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DigitsAuthButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCallback(AuthCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (callback != null) {
            callback.failure(new DigitsException("Phone number verification is not available."));
        }
        return true;
    }
}
