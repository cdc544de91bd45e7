/*
 * Shows one history list for the page position passed in its arguments: earnings for 0, recharges
 * for 1 and data usage for 2. The views are built in code, as a RecyclerView filling a
 * RelativeLayout with a hidden card that holds the empty-list message. onViewCreated attaches the
 * adapter for the position. The earnings and recharge adapters wrap static lists on AppPrefs, so
 * their rows are shared by every instance, while data rows live in a list of this instance.
 * Fetching goes through the ensure methods, which skip the network when the list already has rows.
 * Each fetch posts the session's user id and tokens and then switches between the list and the
 * empty card.
 */
package com.cynevex.coupon;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynevex.coupon.services.ApiClient;
import com.cynevex.coupon.services.ResponseCallback;
import com.cynevex.coupon.utils.AppPrefs;
import com.cynevex.coupon.utils.BaseFragment;
import com.cynevex.coupon.utils.DialogUtils;
import com.cynevex.coupon.utils.Logger;
import com.cynevex.coupon.utils.PaymentItem;
import com.cynevex.coupon.utils.ResponseParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryListFragment extends BaseFragment {

    private int position;
    private RecyclerView recyclerView;
    private RechargeAdapter rechargeAdapter;
    private EarningsAdapter earningsAdapter;
    private DataUsageAdapter dataAdapter;
    private ArrayList<JSONObject> dataItems;
    private TextView emptyText;
    private CardView emptyCard;

    /**
     * When true, the next ensureEarnings call fetches even if the shared earnings list already has
     * rows, and it is reset to false before that fetch starts.
     */
    public static boolean needsRefresh;
    private com.b.a.b.c_2 imageOptions;
    private AppPrefs session;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        Bundle args = getArguments();
        // Without arguments the position stays 0 and the activity is asked to go back, but the
        // view is still built and returned.
        if (args != null) {
            this.position = args.getInt("position");
        } else {
            getActivity().onBackPressed();
        }

        // A text-size dimension is reused as pixel padding on three sides of the list; the bottom
        // gets none so rows can scroll to the edge.
        int padding = (int) getResources().getDimension(R.dimen.abc_text_size_caption_material);
        RelativeLayout parentLayout = new RelativeLayout(getActivity());
        recyclerView = new RecyclerView(getActivity());
        recyclerView.setBackgroundColor(Color.WHITE);
        recyclerView.setPadding(padding, padding, padding, 0);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        parentLayout.addView(recyclerView, rlp);

        emptyCard = new CardView(getActivity());
        emptyCard.setCardElevation(4f);
        int pd = (int) getResources().getDimension(R.dimen.abc_text_size_caption_material);
        emptyText = new TextView(getActivity());
        emptyText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        emptyText.setPadding(8, pd, 8, pd);
        emptyText.setTextColor(getResources().getColor(R.color.gray_9));
        emptyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        emptyCard.addView(emptyText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Stays hidden until a fetch finds no rows, at which point the list is hidden and this
        // card is shown instead.
        emptyCard.setVisibility(View.GONE);
        rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.setMargins(padding, padding, padding, 0);
        parentLayout.addView(emptyCard, rlp);

        return parentLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created here because every adapter bind and every fetch reads the currency name, user
        // id, tokens and URLs from it.
        session = new AppPrefs(getActivity());
        imageOptions = new com.b.a.b.c_2.a_2().a(R.drawable.mojologo_header).b(R.drawable.mojologo_header).a(true).b(true).c(true).a(new com.b.a.b.c.b_2(300)).a();

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);

        // Only the earnings page fetches from here; the recharge and data pages wait for
        // setMenuVisibility, which the pager calls once this view exists.
        switch (position) {
            case 0:
                showEarningsList();
                ensureEarnings();
                break;
            case 1:
                showRechargeList();
                break;
            case 2:
                showDataList();
                break;
        }

    }


    /**
     * Keeps the list reference it is given, which is the shared AppPrefs.earningsList, so rows
     * refilled by a fetch appear after notifyDataSetChanged without a new adapter.
     */
    public class EarningsAdapter extends RecyclerView.Adapter {

        ArrayList<PaymentItem> items;

        public EarningsAdapter(ArrayList<PaymentItem> items) {
            super();
            this.items = items;
        }

        public EarningsViewHolder createEarningsViewHolder(ViewGroup parent,
                                                           int viewType) {

            View v = getActivity().getLayoutInflater().inflate(
                    R.layout.pay_hist_row, parent, false);

            return new EarningsViewHolder(v);
        }

        class EarningsViewHolder extends RecyclerView.ViewHolder {

            TextView modeText, amountText, dateText;

            public EarningsViewHolder(View view) {

                super(view);


                modeText = (TextView) view.findViewById(R.id.tvMode);
                amountText = (TextView) view.findViewById(R.id.tvAmount);
                dateText = (TextView) view.findViewById(R.id.tvDate);
            }

        }

        public void bindEarningsRow(EarningsViewHolder holder, int position) {

            // The stored date is read as "dd-MM-yyyy HH:mm:ss" and rewritten in 12-hour form, so a
            // time of 14:30:00 shows as 02:30 followed by the locale's PM marker. If parsing
            // fails, the exception is ignored and the raw string is shown.
            String date = items.get(position).getDate();
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
                Date d = sdf.parse(date);
                sdf.applyPattern("dd-MM-yyyy hh:mm aaa");
                date = sdf.format(d);
            } catch (Exception e) {
            }


            holder.dateText.setText(date);
            holder.modeText.setText(items.get(position).getMode());

            String amount = items.get(position).getAmount();
            // A non-empty currency name that differs, ignoring case, from the literal checked here
            // is shown as an HTML prefix to the amount. An empty name or that literal shows a coin
            // drawable to the left of the plain amount.
            if (!session.getCurrencyName().equalsIgnoreCase("mojo") && !session.getCurrencyName().equals("")) {
                holder.amountText.setText(Html.fromHtml(session.getCurrencyName() + " " + amount));
            } else {
                holder.amountText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.menu_coin), null, null, null);
                holder.amountText.setText(amount);
            }
        }

        @Override
        public int getItemCount() {

            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder recyclerviewholder,
                                     int position) {

            bindEarningsRow((EarningsViewHolder) recyclerviewholder, position);

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {

            return createEarningsViewHolder(parent, viewType);
        }


    }

    /**
     * Wraps the shared AppPrefs.rechargeList in the same way EarningsAdapter wraps the earnings
     * list, and reuses the same row layout, with a report button added.
     */
    public class RechargeAdapter extends RecyclerView.Adapter {

        ArrayList<PaymentItem> items;

        public RechargeAdapter(ArrayList<PaymentItem> items) {
            super();
            this.items = items;
        }

        public RechargeViewHolder createRechargeViewHolder(ViewGroup parent,
                                                           int viewType) {

            View v = getActivity().getLayoutInflater().inflate(
                    R.layout.pay_hist_row, parent, false);

            return new RechargeViewHolder(v);
        }

        class RechargeViewHolder extends RecyclerView.ViewHolder {

            TextView modeText, amountText, dateText, reportButton;

            public RechargeViewHolder(View view) {

                super(view);


                modeText = (TextView) view.findViewById(R.id.tvMode);
                amountText = (TextView) view.findViewById(R.id.tvAmount);
                dateText = (TextView) view.findViewById(R.id.tvDate);
                reportButton = (TextView) view.findViewById(R.id.reportTV);
            }

        }

        public void bindRechargeRow(final RechargeViewHolder holder, final int position) {

            String date = items.get(position).getDate();

            try {
                // Recharge dates arrive as "yyyy-MM-dd HH:mm:ss", unlike the day-first input
                // format of the other two lists. The output format is the same, and the raw string
                // is kept if parsing fails.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date d = sdf.parse(date);
                sdf.applyPattern("dd-MM-yyyy hh:mm aaa");
                date = sdf.format(d);
            } catch (Exception e) {
            }

            holder.dateText.setText(date);

            String amount = items.get(position).getValue();
            // The amount comes from getValue, not getAmount, and is prefixed with the HTML numeric
            // entity for the Indian rupee sign.
            holder.amountText.setText(Html.fromHtml("&#8377;" + amount));

            // Only rows whose mode is exactly "recharge" show the app name as a small second line
            // and get a visible report button; every other row hides the button.
            if (!items.get(position).getMode().equals("recharge")) {
                holder.modeText.setText(items.get(position).getMode());
                holder.reportButton.setVisibility(View.GONE);
            } else {
                holder.modeText.setText(Html.fromHtml(items.get(position).getMode() + "<br><small>" + items.get(position).getAppName() + "</small>"));
                holder.reportButton.setVisibility(View.VISIBLE);
                // The report carries the date as displayed, reformatted if parsing worked and raw
                // otherwise.
                final String finalDate = date;


                holder.reportButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Block repeated taps for three seconds
                        holder.reportButton.setEnabled(false);

                        // Posting to the view re-enables the button after 3 * 1000 = 3000 ms, so
                        // at most one report dialog opens per tap within that window.
                        holder.reportButton.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                holder.reportButton.setEnabled(true);
                            }
                        }, 3 * 1000);

                        // A LinkedHashMap keeps the keys in insertion order (app_name, mojo, date,
                        // id) when the dialog reads them.
                        LinkedHashMap<String, String> params = new java.util.LinkedHashMap<>();
                        params.put("app_name", items.get(position).getAppName());
                        params.put("mojo", items.get(position).getValue());
                        params.put("date", finalDate);
                        params.put("id", items.get(position).getId());

                        DialogUtils.showReportDialog(getActivity(), params, true);

                    }
                });
            }


        }

        @Override
        public int getItemCount() {

            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder recyclerviewholder,
                                     int position) {

            bindRechargeRow((RechargeViewHolder) recyclerviewholder, position);

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {

            return createRechargeViewHolder(parent, viewType);
        }


    }

    /**
     * Rows here are raw JSON objects from the data-usage response. Each row shows the app name,
     * the "data" value with " MB" appended, and create_date reformatted like the earnings dates.
     */
    public class DataUsageAdapter extends RecyclerView.Adapter {

        ArrayList<JSONObject> items;

        public DataUsageAdapter(ArrayList<JSONObject> items) {
            super();
            this.items = items;
        }

        public DataUsageViewHolder createDataViewHolder(ViewGroup parent,
                                                        int viewType) {

            View v = getActivity().getLayoutInflater().inflate(
                    R.layout.pay_hist_row, parent, false);

            return new DataUsageViewHolder(v);
        }

        class DataUsageViewHolder extends RecyclerView.ViewHolder {

            TextView modeText, amountText, dateText;

            public DataUsageViewHolder(View view) {

                super(view);


                modeText = (TextView) view.findViewById(R.id.tvMode);
                amountText = (TextView) view.findViewById(R.id.tvAmount);
                dateText = (TextView) view.findViewById(R.id.tvDate);
            }

        }

        public void bindDataRow(DataUsageViewHolder holder, int position) {

            JSONObject object = items.get(position);

            String date = object.optString("create_date");
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
                Date d = sdf.parse(date);
                sdf.applyPattern("dd-MM-yyyy hh:mm aaa");
                date = sdf.format(d);
            } catch (Exception e) {
            }

            holder.dateText.setText(date);

            // optString returns an empty string for a missing key, so a row without app_name shows
            // blank, and one without data shows just " MB".
            holder.modeText.setText(object.optString("app_name"));
            String data = items.get(position).optString("data");
            holder.amountText.setText(data + " MB");
        }

        @Override
        public int getItemCount() {

            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder recyclerviewholder,
                                     int position) {

            bindDataRow((DataUsageViewHolder) recyclerviewholder, position);

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {

            return createDataViewHolder(parent, viewType);
        }


    }

    /**
     * Binds the adapter to the shared list without fetching; ensureRechargeHistory, called from
     * setMenuVisibility, fills it if it is empty.
     */
    private void showRechargeList() {
        rechargeAdapter = new RechargeAdapter(AppPrefs.rechargeList);
        recyclerView.setAdapter(rechargeAdapter);
    }

    private void showEarningsList() {
        earningsAdapter = new EarningsAdapter(AppPrefs.earningsList);
        recyclerView.setAdapter(earningsAdapter);
    }

    private void showDataList() {

        // A new empty list is made each time the view is created, so the first ensureDataUsage
        // after that always fetches.
        dataItems = new ArrayList<>();
        dataAdapter = new DataUsageAdapter(dataItems);
        recyclerView.setAdapter(dataAdapter);
    }


    /**
     * Shows the progress dialog, then posts the user id and tokens to the earnings URL built from
     * the session's base URL and path. In the callback, nothing runs when the fragment is no
     * longer attached, not even the dialog dismissal. A null response shows the no-internet
     * dialog. Otherwise the response is parsed, status "2" shows the session-expired dialog, and
     * any other status reads the rows from AppPrefs.earningsList to decide between the list and
     * the empty card.
     */
    private void fetchEarnings() {
        ((MainFragmentActivity) getActivity()).showProgressDialog();

        Map<String, String> requestBody = new java.util.LinkedHashMap<>();
        // This request sends the id under "userId", while the recharge request uses "user_id".
        requestBody.put("userId", session.getUserId());
        requestBody.put("token", session.getToken());
        requestBody.put("auth_token", session.getAuthToken());


        ApiClient.getInstance(getActivity()).post(session.getBaseUrl() + session.getEarningsUrlPath(), requestBody, new ResponseCallback() {
            @Override
            public void onResponse(String responseString) {

                if (getActivity() != null) {
                    if (responseString == null) {
                        try {
                            DialogUtils.showNoInternetDialog(getActivity());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {

                        ResponseParser parser = new ResponseParser();


                        if (getActivity() != null) {

                            parser.parseEarnings(responseString, getActivity());

                            if (parser.status.equals("2")) {
                                DialogUtils.showSessionExpiredDialog(getActivity());
                            } else {
                                if (AppPrefs.earningsList.size() > 0) {
                                    recyclerView.setVisibility(View.VISIBLE);
                                    emptyCard.setVisibility(View.GONE);
                                    earningsAdapter.notifyDataSetChanged();

                                } else {
                                    AppPrefs.earningsList.clear();
                                    earningsAdapter.notifyDataSetChanged();
                                    recyclerView.setVisibility(View.GONE);
                                    emptyCard.setVisibility(View.VISIBLE);
                                    emptyText.setText("You have not earned till now.");
                                }
                            }
                        }
                    }
                    ((MainFragmentActivity) getActivity()).dismissProgressDialog();
                }
            }
        });
    }


    /**
     * Follows the same flow as fetchEarnings against the recharge URL, with the rows read from
     * AppPrefs.rechargeList after parseRecharges.
     */
    private void fetchRechargeHistory() {
        ((MainFragmentActivity) getActivity()).showProgressDialog();
        Map<String, String> requestBody = new LinkedHashMap<>();

        requestBody.put("user_id", session.getUserId());
        requestBody.put("token", session.getToken());
        requestBody.put("auth_token", session.getAuthToken());

        ApiClient.getInstance(getActivity()).post(session.getBaseUrl() + session.getRechargeUrlPath(), requestBody, new ResponseCallback() {
            @Override
            public void onResponse(String responseString) {

                ResponseParser parser = new ResponseParser();

                // A null response and a detached fragment both take this branch; any exception
                // thrown while showing the dialog or dismissing the progress dialog is printed and
                // dropped.
                if (responseString == null || getActivity() == null) {
                    try {
                        DialogUtils.showNoInternetDialog(getActivity());
                        ((MainFragmentActivity) getActivity()).dismissProgressDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (getActivity() != null) {
                        parser.parseRecharges(responseString, getActivity());

                        if (parser.status.equals("2")) {
                            DialogUtils.showSessionExpiredDialog(getActivity());
                        } else {
                            if (AppPrefs.rechargeList.size() > 0) {
                                recyclerView.setVisibility(View.VISIBLE);
                                emptyCard.setVisibility(View.GONE);
                                rechargeAdapter.notifyDataSetChanged();

                            } else {
                                AppPrefs.rechargeList.removeAll(AppPrefs.rechargeList);
                                rechargeAdapter.notifyDataSetChanged();
                                recyclerView.setVisibility(View.GONE);
                                emptyCard.setVisibility(View.VISIBLE);
                                emptyText.setText("You have not recharged till now.");
                            }
                        }
                    }
                    ((MainFragmentActivity) getActivity()).dismissProgressDialog();
                }

            }
        });
    }


    /**
     * Parses the JSON here instead of through ResponseParser, and it does not show the progress
     * dialog itself before posting.
     */
    private void fetchDataUsage() {
        Map<String, String> requestBody = new java.util.LinkedHashMap<>();

        requestBody.put("userId", session.getUserId());
        requestBody.put("token", session.getToken());
        requestBody.put("auth_token", session.getAuthToken());

        ApiClient.getInstance(getActivity()).post(session.getBaseUrl() + session.getDataUrlPath(), requestBody, new ResponseCallback() {
            @Override
            public void onResponse(String responseString) {

                if (getActivity() != null) {

                    if (responseString == null) {
                        DialogUtils.showNoInternetDialog(getActivity());
                    } else {
                        try {
                            JSONObject responseJson = new JSONObject(responseString);
                            String status = responseJson.getString("status");
                            if (status.equals("1")) {
                                // With status "1" and "response" holding an array, the old rows
                                // are dropped and replaced by that array's objects in order. If
                                // "response" is not an array, the existing rows stay as they were.
                                if (responseJson.optJSONArray("response") != null) {

                                    JSONArray responseArray = responseJson.getJSONArray("response");

                                    dataItems.removeAll(dataItems);

                                    for (int i = 0; i < responseArray.length(); i++) {
                                        JSONObject usage = responseArray.getJSONObject(i);

                                        dataItems.add(usage);
                                    }
                                }
                                if (dataItems.size() == 0) {
                                    recyclerView.setVisibility(View.GONE);
                                    emptyCard.setVisibility(View.VISIBLE);
                                    emptyText.setText("You have not started any data earning till now.");
                                } else {
                                    recyclerView.setVisibility(View.VISIBLE);
                                    emptyCard.setVisibility(View.GONE);
                                }
                                dataAdapter.notifyDataSetChanged();

                            } else if (status.equals("2")) {
                                DialogUtils.showSessionExpiredDialog(getActivity());
                            } else {
                                // Any status other than "1" or "2" shows the server's "message"
                                // field, or an empty string when the field is absent.
                                DialogUtils.showMessageDialog(getActivity(), responseJson.optString("message"), true);
                            }
                        } catch (Exception e) {
                            // A body that is not JSON, or that lacks "status", lands here, and the
                            // progress dialog is still dismissed below.
                            Logger.logError(e.getMessage());
                        }
                    }
                    ((MainFragmentActivity) getActivity()).dismissProgressDialog();
                }
            }
        });
    }

    /**
     * A size below 1 means the shared list is empty; once any instance has filled it, later pages
     * reuse it without a network call.
     */
    public void ensureRechargeHistory() {
        if (AppPrefs.rechargeList.size() < 1) {
            fetchRechargeHistory();
        }
    }

    public void ensureEarnings() {
        if (needsRefresh || AppPrefs.earningsList.size() < 1) {
            needsRefresh = false;
            fetchEarnings();
        }
    }

    public void ensureDataUsage() {
        if (dataItems.size() < 1) {
            fetchDataUsage();
        }
    }

    /**
     * The pager adapter calls this with both true and false, and the flag is not checked here, so
     * any such call after the view exists may start a fetch for this page.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);


        // The pager can call this before onCreateView has run; the null check skips the ensure
        // calls until the list view exists.
        if (recyclerView != null) {
            switch (position) {
                case 0:
                    ensureEarnings();
                    break;
                case 1:
                    ensureRechargeHistory();
                    break;
                case 2:
                    ensureDataUsage();
                    break;
            }
        }

    }

    /**
     * Nothing to release; each fetch callback dismisses the progress dialog itself.
     */
    @Override
    public void cleanUp() {

    }
}
