/*
 * Shows one deal in full. The caller assigns the public deal field before the fragment is shown.
 * onCreateView hides the banner rows, shows the back button and pads the layout. onViewCreated
 * finds the views and, only when deal is set, calls bindDeal to fill them from the deal and from
 * its nested desc2 JSON. The buy button then opens the deal's click link in a WebViewFragment
 * titled with the merchant name shown on screen.
 */
package com.cynevex.coupon;

import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.b.a.b.d_2;

import com.cynevex.coupon.utils.BaseFragment;
import com.cynevex.coupon.utils.Logger;
import com.cynevex.coupon.utils.ViewAnimator;

import org.json.JSONObject;

public class DealDetailsFragment extends BaseFragment {
    /**
     * Set by the opener before the fragment is attached; DealsFragment passes the tapped row's
     * object. A null value sends the user back from onViewCreated.
     */
    public JSONObject deal;
    private ImageView dealImageView;
    private TextView descriptionView, discountView, detailsView, timeView, merchantView, priceView;
    private TextView buyButton;

    private com.b.a.b.c_2 imageOptions;

    @Override
    public void cleanUp() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.deals_details_frag, null);
        ((MainFragmentActivity) getActivity()).bannerManager.hideAllRows();
        ((MainFragmentActivity) getActivity()).bannerManager.showBackButton();
        this.imageOptions = new com.b.a.b.c_2.a_2().a(R.drawable.mojologo_header).b(R.drawable.mojologo_header).a(true).b(true).c(true).a(new com.b.a.b.c.b_2(300)).a();
        LinearLayout parentLL = (LinearLayout) v.findViewById(R.id.parentLL);
        parentLL.setPadding(0, 0, 0, ((MainFragmentActivity) getActivity()).getActionBarHeight());
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainFragmentActivity) getActivity()).hideOfferViews();
        getActivity().setTitle("Deal Info");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        dealImageView = (ImageView) view.findViewById(R.id.dealIV);
        descriptionView = (TextView) view.findViewById(R.id.dealDesc1);
        discountView = (TextView) view.findViewById(R.id.dealDesc2);
        detailsView = (TextView) view.findViewById(R.id.dealDetails);
        timeView = (TextView) view.findViewById(R.id.dealTime);
        merchantView = (TextView) view.findViewById(R.id.dealName);
        priceView = (TextView) view.findViewById(R.id.dealsPrice);
        buyButton = (TextView) view.findViewById(R.id.buyTV);
        if (deal != null) {
            bindDeal();
        } else {
            // With no deal the message is shown and the fragment pops itself, leaving the views
            // found above unfilled.
            ViewAnimator.showMessage(getActivity(), view, "Please try again.");
            getActivity().onBackPressed();
        }
    }

    private void bindDeal() {
        // If desc2 is not valid JSON, its constructor throws and nothing below runs, so the views
        // stay blank and the buy button gets no listener.
        try {
            // desc2 holds a JSON object encoded as a string. A missing key is shown empty, so the
            // buy button still gets its listener.
            JSONObject desc2JSON = new JSONObject(deal.optString("desc2", "{}"));
            // Swaps the path segment so that .../thumb/a.jpg becomes .../original/a.jpg; a URL
            // without that segment passes through unchanged.
            String imgUrl = deal.optString("image_url").replace("/thumb/", "/original/");
            d_2.a().a(imgUrl, dealImageView, imageOptions);
            descriptionView.setText(deal.optString("desc1"));
            merchantView.setText(desc2JSON.optString("merchant_name"));
            timeView.setText(deal.optString("updated_at"));
            // A missing off_percent still yields the bare suffix "% off", while "40" gives "40%
            // off".
            discountView.setText(desc2JSON.optString("off_percent") +"% off");
            String originalPrice =  desc2JSON.optString("original_price");
            String priceHtml =  "<small>" + originalPrice +"</small>" + "/" + "<b>" + desc2JSON.optString("current_price") + "</b>";
            priceView.setText(Html.fromHtml(priceHtml), TextView.BufferType.SPANNABLE);
            Spannable spannable = (Spannable)priceView.getText();

            // fromHtml drops the small and b tags, so original 499 and current 299 render as
            // 499/299. The span then covers characters 0 to 3 and strikes only the old price, as
            // long as the original price holds no markup or entities that change its length.
            spannable.setSpan(new StrikethroughSpan(), 0, originalPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Flattens list markup: each <li> becomes a line break plus an asterisk, so
            // <ol><li>A</li><li>B</li></ol> renders as two lines starting with *.
            String detail = desc2JSON.optString("detail").replace("</li>","").replace("<li>","<br> *\t").replace("<ol>","").replace("</ol>","").replace("<ol>","");
            detailsView.setText(Html.fromHtml(detail));

            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        WebViewFragment webViewFragment = new WebViewFragment();
                        // getString throws when click_url is missing, and the catch below then
                        // leaves the user on this screen.
                        webViewFragment.url = deal.getString("click_url");
                        // Taken from the merchant text already bound, so it is empty when desc2
                        // lacked merchant_name.
                        webViewFragment.title = merchantView.getText().toString();
                        ((MainFragmentActivity)getActivity()).showFragment(webViewFragment, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(e.getMessage());
        }
    }

}
