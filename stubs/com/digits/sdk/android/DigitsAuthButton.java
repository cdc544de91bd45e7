// Stand-in for Digits' DigitsAuthButton; no SMS is sent: a tap asks for the phone number, and a number of 10 or more digits is taken as verified.
package com.digits.sdk.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;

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

    /** Asks for the number: Verify reports a success for 10 or more digits, else (and on Cancel) a failure. */
    @Override
    public boolean performClick() {
        super.performClick();
        final EditText number = new EditText(getContext());
        number.setId(android.R.id.edit);
        number.setInputType(InputType.TYPE_CLASS_PHONE);
        number.setHint("Phone number");
        new AlertDialog.Builder(getContext())
                .setTitle("Verify your phone number")
                .setView(number)
                .setCancelable(false)
                .setPositiveButton("Verify", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String digits = number.getText().toString().replaceAll("[^0-9]", "");
                        if (digits.length() < 10) {
                            callback.failure(new DigitsException("Please enter a valid phone number."));
                        } else {
                            // No SMS code is sent or checked here: any entry with 10 or more
                            // digits counts as verified, whereas Digits confirms the number
                            // itself. The id is the last 18 digits at most, so it always fits in a
                            // long; for 20 digits, the first two are dropped.
                            callback.success(new DigitsSession(Long.parseLong(digits.substring(Math.max(0, digits.length() - 18)))), "+" + digits);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.failure(new DigitsException("Phone number verification was cancelled."));
                    }
                })
                .show();
        return true;
    }
}
