/*
 * Builds the about page entirely in code: the about_text string is rendered from its HTML markup
 * into a padded TextView inside a ScrollView. The ScrollView's bottom padding is taken from the
 * host activity so the text clears the action bar. On resume the host is asked to hide its offer
 * views, and cleanUp has nothing to release. The host must be MainFragmentActivity, because both
 * onCreateView and onResume cast to it.
 */
package com.cynevex.coupon;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cynevex.coupon.utils.BaseFragment;

/**
 * The about page: the about text in a scrolling view, built in code.
 */
public class AboutFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int padding = (int) getResources().getDimension(R.dimen.abc_action_bar_default_padding_material);
        TextView aboutText = new TextView(getActivity());
        aboutText.setPadding(padding, padding, padding, padding);
        // Html.fromHtml turns the resource's tags into styled spans, so markup in about_text is
        // rendered rather than shown as text.
        aboutText.setText(Html.fromHtml(getString(R.string.about_text)));
        ScrollView scrollView = new ScrollView(getActivity());
        // Bottom padding equals the action bar height, as on the other pages.
        scrollView.setPadding(0, 0, 0, ((MainFragmentActivity) getActivity()).getActionBarHeight());
        scrollView.addView(aboutText);
        return scrollView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainFragmentActivity) getActivity()).hideOfferViews();
    }

    @Override
    public void cleanUp() {

    }
}
