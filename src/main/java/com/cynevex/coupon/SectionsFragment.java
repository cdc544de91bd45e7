/*
 * Shows content sections in a two-column grid, fetched from a path stored in preferences. When the
 * list is empty, setMenuVisibility triggers loadSections. The request carries the stored token,
 * auth token and user id. The callback branches on the reply's status string: it refills the
 * shared list, reports an expired session, or shows the server's message with an empty-state card.
 * Tapping a tile opens its web link in a WebViewFragment that drops its progress dialog early.
 */
package com.cynevex.coupon;

import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.b.a.b.d_2;

import com.cynevex.coupon.services.ApiClient;
import com.cynevex.coupon.services.ResponseCallback;
import com.cynevex.coupon.utils.AppPrefs;
import com.cynevex.coupon.utils.BaseFragment;
import com.cynevex.coupon.utils.DialogUtils;
import com.cynevex.coupon.utils.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SectionsFragment extends BaseFragment {
    private TextView emptyText;
    private CardView emptyCard;
    private RecyclerView sectionsList;
    private AppPrefs helper;
    private ArrayList<JSONObject> sections;
    private SectionAdapter sectionAdapter;
    private com.b.a.b.c_2 imageOptions;

    private void loadSections() {
        ((MainFragmentActivity) getActivity()).showProgressDialog();
        ApiClient apiClient = ApiClient.getInstance(getActivity());
        // LinkedHashMap keeps the parameters in insertion order: token, auth_token, userId.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("token", helper.getToken());
        params.put("auth_token", helper.getAuthToken());
        params.put("userId", helper.getUserId());
        // Both parts come from preferences, so the endpoint depends on what was stored there
        // earlier.
        String url = helper.getBaseUrl() + helper.getSectionsPath();
        apiClient.request(url, params, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                if (getActivity() != null) {
                    if (response != null) {
                        try {
                            JSONObject object = new JSONObject(response);
                            String status = object.getString("status");
                            // Status "1" means success, "2" an expired session, and anything else
                            // a failure. getString throws if status is missing, and that case is
                            // only logged below.
                            if (status.equals("1")) {
                                JSONArray sectionsArray = object.getJSONArray("response");
                                // Emptied in place because sectionAdapter holds this same list.
                                sections.removeAll(sections);
                                for (int i = 0; i < sectionsArray.length(); i++) {
                                    JSONObject section = sectionsArray.getJSONObject(i);
                                    sections.add(section);
                                }
                                if (sections.size() == 0) {
                                    emptyCard.setVisibility(View.VISIBLE);
                                    emptyText.setText("No sections are currently available in your region.");
                                    sectionsList.setVisibility(View.GONE);
                                } else {
                                    emptyCard.setVisibility(View.GONE);
                                    sectionsList.setVisibility(View.VISIBLE);
                                }
                                sectionAdapter.notifyDataSetChanged();
                            } else if (status.equals("2")) {
                                // On an expired session the list and the card are left as they
                                // were.
                                DialogUtils.showSessionExpiredDialog(getActivity());
                            } else {
                                emptyCard.setVisibility(View.VISIBLE);
                                emptyText.setText("We are working to add some interesting sections for you.");
                                sectionsList.setVisibility(View.GONE);
                                // optString gives an empty string when message is absent, so the
                                // dialog can appear with no text.
                                DialogUtils.showMessageDialog(getActivity(), object.optString("message"), true);
                            }
                        } catch (Exception ex) {
                            // Parse errors are only logged, and the card and grid keep their prior
                            // state; DealsFragment shows its message card in the same case.
                            Logger.logError(ex.getMessage());
                        }
                    } else {
                        // A null response is treated as no connection; the progress dialog is
                        // still dismissed below.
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
        // Reuses the deals layout and its ids (dealsRV, msgCV, msgTV) for the grid and the
        // empty-state card.
        View v = inflater.inflate(R.layout.frag_deals, null);
        helper = new AppPrefs(getActivity());
        sections = new ArrayList<>();
        sectionAdapter = new SectionAdapter(sections);
        sectionsList = (RecyclerView) v.findViewById(R.id.dealsRV);
        emptyCard = (CardView) v.findViewById(R.id.msgCV);
        emptyText = (TextView) v.findViewById(R.id.msgTV);
        // Two spans per row, so sections appear in pairs.
        sectionsList.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        sectionsList.setAdapter(sectionAdapter);
        this.imageOptions = new com.b.a.b.c_2.a_2().a(R.drawable.mojologo_header).b(R.drawable.mojologo_header).a(true).b(true).c(true).a(new com.b.a.b.c.b_2(300)).a();
        return v;
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        if (visible) {
            // Fetches only while the list is empty, so an empty successful reply, a failure or an
            // expired session leads to a new request on the next visible call.
            if (sections.size() == 0) {
                loadSections();
            }
            // Same parent handling as DealsFragment: a parent of another type would fail the cast.
            FrontPageFragment fragment = (FrontPageFragment) getParentFragment();
            if (fragment != null) {
                if (fragment.newFragment != null) {
                    fragment.newFragment.otherOffersText.setVisibility(View.GONE);
                }
            }
            sectionAdapter.notifyDataSetChanged();
        }
    }


    class SectionAdapter extends RecyclerView.Adapter {
        private ArrayList<JSONObject> sectionList;

        public SectionAdapter(ArrayList<JSONObject> items) {
            // Stores the fragment's list by reference; loadSections mutates that list and then
            // notifies.
            this.sectionList = items;
        }

        @Override
        public SectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.custom_content_frag, null);
            return new SectionViewHolder(view);
        }

        public void bindHolder(SectionViewHolder holder, int position) {
            final JSONObject section = sectionList.get(position);
            holder.nameView.setText(section.optString("name"));
            d_2.a().a(section.optString("image_url"), holder.imageView, imageOptions);
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebViewFragment fragment = new WebViewFragment();
                    // The opened page's dialog then closes once progress passes 58 instead of 98.
                    fragment.dismissProgressEarly = true;
                    // optString returns an empty string for a missing web_link, so the fragment
                    // still gets a non-null url and does not back out. No title is set, so
                    // onResume shows an empty title.
                    fragment.url = section.optString("web_link");
                    ((MainFragmentActivity) getActivity()).showFragment(fragment, false);
                }
            });
        }

        @Override
        public int getItemCount() {
            return sectionList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((SectionViewHolder) holder, position);
        }


        class SectionViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout container;
            ImageView imageView;
            TextView nameView;

            public SectionViewHolder(View v) {
                super(v);
                container = (RelativeLayout) v.findViewById(R.id.parentLL);
                imageView = (ImageView) v.findViewById(R.id.contentIV);
                nameView = (TextView) v.findViewById(R.id.contentNameTV);
            }
        }
    }


}
