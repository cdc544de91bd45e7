/*
 * Builds a Dialog whose whole content is created in code: a vertical root holding a bold title
 * that stays hidden until setTitle is called, and a weighted content frame that callers find by
 * its id and fill themselves. The constructor fixes the background colour, the touch-outside
 * behaviour, the dim from the static dimAmount and, optionally, a height given as a share of the
 * screen. applyStyle and applyFullWidth are optional steps called after construction; each reads
 * state the constructor left behind, namely the saved colour and the window's current height.
 */
package com.cynevex.coupon.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynevex.coupon.R;

/**
 * The app's dialog frame, built in code: a title (R.id.dialogTitle, hidden until setTitle) above
 * an empty vertical LinearLayout (R.id.content_frame) that callers fill with their own layout.
 */
public class CustomDialog extends Dialog {

    /**
     * Dim behind every dialog created from now on.
     */
    public static float dimAmount = 0.6f;

    /**
     * The root is kept so applyStyle can swap its flat background for a rounded one.
     */
    private LinearLayout root;
    private TextView titleView;
    /**
     * The resolved colour value is kept, not the resource id, so applyStyle can reuse it without
     * another lookup.
     */
    private int color;

    /**
     * @param height WRAP_CONTENT (-2), or a fraction of the screen height such as 0.6
     * @param colorResId background colour resource of the dialog
     * @param closeOnTouchOutside whether a touch outside the dialog closes it
     */
    public CustomDialog(Context context, float height, int colorResId, boolean closeOnTouchOutside) {
        super(context);
        // On Android, window features must be requested before content is set, which is why this
        // line comes before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        color = context.getResources().getColor(colorResId);
        // 12 dp converted to pixels for the current density; on a screen three times the baseline
        // density it gives 36 px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics());

        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(color);

        titleView = new TextView(context);
        titleView.setId(R.id.dialogTitle);
        titleView.setPadding(padding, padding, padding, padding);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        // The title takes no space until setTitle makes it visible, so a dialog without a title
        // starts directly with its content.
        titleView.setVisibility(View.GONE);
        root.addView(titleView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout contentFrame = new LinearLayout(context);
        contentFrame.setId(R.id.content_frame);
        contentFrame.setOrientation(LinearLayout.VERTICAL);
        // A height of 0 with weight 1 lets the content frame take all the height the title leaves
        // over. This only matters when the window has a fixed height.
        root.addView(contentFrame, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(root);
        setCanceledOnTouchOutside(closeOnTouchOutside);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // The static value is read once, here, so changing dimAmount affects only dialogs built
        // afterwards, never one already created.
        window.setDimAmount(dimAmount);
        // WRAP_CONTENT is −2 and fails this test, so the window keeps its default size. A fraction
        // of 0.6 on a screen 2000 px tall gives a window height of 1200 px.
        if (height > 0) {
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                    (int) (context.getResources().getDisplayMetrics().heightPixels * height));
        }
    }

    /**
     * The title may carry HTML.
     */
    @Override
    public void setTitle(CharSequence title) {
        // The text goes through Html.fromHtml, so tags such as <b> show as styling rather than as
        // literal characters.
        titleView.setText(Html.fromHtml(String.valueOf(title)));
        // The title becomes visible here and nowhere else, so once set it stays shown.
        titleView.setVisibility(View.VISIBLE);
    }

    /**
     * Draws the dialog as a card with rounded corners on a transparent window.
     */
    public void applyStyle() {
        // The drawable is filled with the same colour the constructor used, so only the corners
        // change.
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                getContext().getResources().getDisplayMetrics()));
        // This replaces the flat background the constructor set on the root.
        root.setBackgroundDrawable(background);
        // A transparent window lets the rounded corners show through; without it the window's own
        // background would fill in the corners.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Stretches the dialog over the full screen width, keeping its height.
     */
    public void applyFullWidth() {
        // The height is read back from the window's current attributes, so a fractional height set
        // in the constructor is kept while the width is stretched.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, getWindow().getAttributes().height);
    }
}
