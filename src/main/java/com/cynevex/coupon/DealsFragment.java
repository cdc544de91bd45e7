/*
 * Lists deals fetched from an offers service in a vertical RecyclerView. onCreateView builds the
 * deals list and the adapter that reads that same list. When the fragment becomes visible with an
 * empty list, setMenuVisibility calls loadDeals. Its callback refills the list, switches between
 * the list and a message card, and notifies the adapter. Tapping a row opens DealDetailsFragment
 * with that row's JSON object. The progress dialog is shown before each request and dismissed in
 * the callback only while the fragment still has an activity.
 */
package com.cynevex.coupon;

import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.b.a.b.d_2;

import com.cynevex.coupon.services.ApiClient;
import com.cynevex.coupon.services.ResponseCallback;
import com.cynevex.coupon.utils.AppPrefs;
import com.cynevex.coupon.utils.BaseFragment;
import com.cynevex.coupon.utils.DialogUtils;
import com.cynevex.coupon.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DealsFragment extends BaseFragment {
    private AppPrefs helper;
    private TextView emptyText;
    private DealAdapter dealAdapter;
    /**
     * Owned by the fragment and shared by reference with dealAdapter, so loadDeals edits exactly
     * what the adapter shows. It stays null until onCreateView runs.
     */
    private ArrayList<JSONObject> deals;
    private RecyclerView dealsList;
    private CardView emptyCard;
    private com.b.a.b.c_2 imageOptions;

    private void loadDeals() {
        ((MainFragmentActivity) getActivity()).showProgressDialog();
        ApiClient apiClient = ApiClient.getInstance(getActivity());
        // The aff_id value joins the stored user id and the clone-number string resource with an
        // underscore; user 42 and number 7 give aff_id=42_7.
        String url = "https://a.nextput.com/offers/19/o/YOUR_NEXTPUT_KEY/f?aff_id=" + helper.getUserId() + "_" + getString(R.string.mojo_clone_number) +"&im=25";
        apiClient.request(url, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                // A callback that arrives after the fragment lost its activity does nothing, and
                // the progress dialog is not dismissed here.
                if (getActivity() != null) {
                    if (response != null) {
                        try {
                            JSONObject object = new JSONObject(response);
                            // getBoolean throws when success is absent or cannot be read as a
                            // boolean, which lands in the catch below.
                            boolean success = object.getBoolean("success");
                            if (success) {
                                JSONArray offers = object.getJSONArray("offers");
                                // Cleared in place rather than replaced, so the adapter's
                                // reference stays valid; each successful reply fully replaces the
                                // earlier deals.
                                deals.removeAll(deals);
                                for (int i = 0; i < offers.length(); i++) {
                                    deals.add(offers.getJSONObject(i));
                                }
                                // A successful reply with zero offers leaves the list empty, so
                                // the next setMenuVisibility(true) requests again.
                                if (deals.size() == 0) {
                                    emptyCard.setVisibility(View.VISIBLE);
                                    emptyText.setText("No deals are available in your region currently.");
                                    dealsList.setVisibility(View.GONE);
                                } else {
                                    emptyCard.setVisibility(View.GONE);
                                    dealsList.setVisibility(View.VISIBLE);
                                }
                                dealAdapter.notifyDataSetChanged();
                            } else {
                                emptyCard.setVisibility(View.VISIBLE);
                                emptyText.setText("We are working to bring amazing deals for you.");
                                dealsList.setVisibility(View.GONE);
                            }

                        } catch (Exception ex) {
                            Logger.logError(ex.getMessage());
                            // A reply that cannot be read shows the same card as an unsuccessful one.
                            emptyCard.setVisibility(View.VISIBLE);
                            emptyText.setText("We are working to bring amazing deals for you.");
                            dealsList.setVisibility(View.GONE);
                        }
                    } else {
                        // A null response is treated as no connection, and the list and card keep
                        // their previous state.
                        DialogUtils.showNoInternetDialog(getActivity());
                    }
                    ((MainFragmentActivity) getActivity()).dismissProgressDialog();
                }
            }
        });
    }

    @Override
    public void cleanUp() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_deals, null);
        helper = new AppPrefs(getActivity());
        imageOptions = new com.b.a.b.c_2.a_2().a(R.drawable.mojologo_header).b(R.drawable.mojologo_header).a(true).b(true).c(true).a(new com.b.a.b.c.b_2(300)).a();
        emptyCard = (CardView) v.findViewById(R.id.msgCV);
        emptyText = (TextView) v.findViewById(R.id.msgTV);
        dealsList = (RecyclerView) v.findViewById(R.id.dealsRV);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        dealsList.setLayoutManager(layoutManager);
        deals = new ArrayList<>();
        dealAdapter = new DealAdapter(deals);
        dealsList.setAdapter(dealAdapter);
        return v;
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        if (visible) {
            // Reads deals, so onCreateView must have run first. Only a visible call with an empty
            // list fetches; once deals exist, later calls just refresh the adapter.
            if (deals.size() == 0) {
                loadDeals();
            }
            // The parent must be a FrontPageFragment or absent. When its newFragment exists, the
            // other-offers label is hidden each time this page becomes visible.
            FrontPageFragment fragment = (FrontPageFragment) getParentFragment();
            if (fragment != null) {
                if (fragment.newFragment != null) {
                    fragment.newFragment.otherOffersText.setVisibility(View.GONE);
                }
            }
            dealAdapter.notifyDataSetChanged();
        }
    }

    /**
     * onCreateViewHolder returns only DealViewHolder instances, which the cast in onBindViewHolder
     * relies on.
     */
    class DealAdapter extends RecyclerView.Adapter {
        ArrayList<JSONObject> deals;

        /**
         * Ends up holding the passed list itself, not a copy, so the fragment's edits show after
         * notifyDataSetChanged.
         */
        public DealAdapter(ArrayList<JSONObject> items) {
            this.deals = new ArrayList<>();
            this.deals = items;
        }

        @Override
        public DealViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.custom_frag_deals, null);
            return new DealViewHolder(view);
        }

        public void bindHolder(DealViewHolder holder, int position) {
            // Only the first row shows the message card. The else branch is needed because a
            // recycled holder may come from row 0.
            if (position == 0) {
                holder.messageCard.setVisibility(View.VISIBLE);
            } else {
                holder.messageCard.setVisibility(View.GONE);
            }
            final JSONObject deal = deals.get(position);
            try {
                // desc2 holds a JSON object encoded as a string. A missing key is shown empty, so
                // a recycled row never keeps the previous deal's texts or click listener.
                JSONObject desc2JSON = new JSONObject(deal.optString("desc2", "{}"));
                // Same full-size rewrite as the details screen: /thumb/ becomes /original/.
                String imgUrl = deal.optString("image_url").replace("/thumb/", "/original/");
                d_2.a().a(imgUrl, holder.dealImage, imageOptions);
                holder.descriptionView.setText(deal.optString("desc1"));
                holder.merchantView.setText(desc2JSON.optString("merchant_name"));
                holder.timeView.setText(deal.optString("updated_at"));
                holder.discountView.setText(desc2JSON.optString("off_percent") +"% off");
                String originalPrice =  desc2JSON.optString("original_price");
                String priceHtml =  "<small>" + originalPrice +"</small>" + "/" + "<b>" + desc2JSON.optString("current_price") + "</b>";
                holder.priceView.setText(Html.fromHtml(priceHtml), TextView.BufferType.SPANNABLE);
                Spannable spannable = (Spannable)holder.priceView.getText();

                // Strikes the first originalPrice.length() characters; with 499/299 that is 499,
                // because fromHtml removes the small and b tags.
                spannable.setSpan(new StrikethroughSpan(), 0, originalPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                holder.dealCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Block repeated taps for two seconds
                        v.setEnabled(false);
                        final View view = v;
                        // The delayed runnable re-enables the same card. A second tap within the
                        // 2000 ms window is ignored, so one tap pushes one details fragment.
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (view != null){
                                    view.setEnabled(true);
                                }
                            }
                        }, 2000);
                        DealDetailsFragment fragment = new DealDetailsFragment();
                        // Hands over the row's JSONObject reference, which DealDetailsFragment
                        // reads in onViewCreated.
                        fragment.deal = deal;
                        ((MainFragmentActivity)getActivity()).showFragment(fragment, false);
                    }
                });
            } catch (Exception e) {
                // Reached when desc2 is not valid JSON; in that case this call sets no view of the
                // row.
                e.printStackTrace();
                Logger.log(e.getMessage());
            }
        }

        @Override
        public int getItemCount() {
            return deals.size();
        }

        @Override
        public long getItemId(int position) {
            // Returns the adapter default, so no stable ids are provided.
            return super.getItemId(position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((DealViewHolder) holder, position);
        }

        class DealViewHolder extends RecyclerView.ViewHolder {
            CardView dealCard, messageCard;
            TextView descriptionView, discountView, timeView, merchantView, priceView;
            ImageView dealImage, favIcon;
            public DealViewHolder(View v) {
                super(v);
                messageCard = (CardView) v.findViewById(R.id.messageCV);
                dealCard = (CardView) v.findViewById(R.id.dealsCV);
                dealImage = (ImageView) v.findViewById(R.id.dealIV);
                descriptionView = (TextView) v.findViewById(R.id.dealDesc1);
                discountView = (TextView) v.findViewById(R.id.dealDesc2);
                timeView = (TextView) v.findViewById(R.id.dealTime);
                favIcon = (ImageView) v.findViewById(R.id.dealFav);
                merchantView = (TextView) v.findViewById(R.id.dealName);
                priceView = (TextView) v.findViewById(R.id.dealsPrice);

            }
        }
    }


}
