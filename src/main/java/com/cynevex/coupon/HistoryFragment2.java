/*
 * Shows deals from the server as a two-column grid of images, and a tap on a cell opens that
 * deal's web link in a WebViewFragment. The fetch starts in setMenuVisibility, whenever the
 * fragment becomes visible while the deals list is empty. loadDeals writes the reply into that
 * list in place. The adapter holds the same list object, so notifyDataSetChanged is enough to
 * redraw it. onCreateView must run first, because it creates the list, the adapter and the views
 * that both of the other steps use.
 */
package com.cynevex.coupon;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.b.a.b.d_2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.cynevex.coupon.services.ApiClient;
import com.cynevex.coupon.services.ResponseCallback;
import com.cynevex.coupon.utils.AppPrefs;
import com.cynevex.coupon.utils.BaseFragment;
import com.cynevex.coupon.utils.DialogUtils;
import com.cynevex.coupon.utils.Logger;

public class HistoryFragment2 extends BaseFragment {
	
	/**
	 * Supplies the request credentials, the base URL and the deals path on each fetch.
	 */
	private AppPrefs session;
	
	/**
	 * Shared by reference with dealsAdapter. loadDeals edits this list in place instead of
	 * assigning a new one, so the adapter reads the current contents.
	 */
	private ArrayList<JSONObject> deals;
	private RecyclerView dealsList;
	
	private DealsAdapter dealsAdapter;
	
	/**
	 * Built once in onCreateView and passed along with each cell's image URL in bindItem.
	 */
	private com.b.a.b.c_2 imageOptions;
	
	/**
	 * Card with a message that takes the grid's place when there is nothing to show.
	 */
	private CardView emptyCard;
	private TextView emptyText;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_deals, null);
		
		session = new AppPrefs(getActivity());
		
		deals = new ArrayList<JSONObject>();
		dealsAdapter = new DealsAdapter(deals);
		
		dealsList = (RecyclerView) view.findViewById(R.id.dealsRV);
		emptyCard = (CardView) view.findViewById(R.id.msgCV);
		emptyText = (TextView) view.findViewById(R.id.msgTV);
		
		// Two columns; the cell views themselves are built in createItemHolder.
		GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
		dealsList.setLayoutManager(layoutManager);
		dealsList.setAdapter(dealsAdapter);
		
		imageOptions = new com.b.a.b.c_2.a_2().a(R.drawable.mojologo_header)
				.b(R.drawable.mojologo_header).a(true)
				.b(true).c(true).a(new com.b.a.b.c.b_2(300)).a();
		
		return view;
	}
	
	/**
	 * Status "1" replaces the list, "2" reports an expired session, and anything else shows a
	 * placeholder plus the server message. A null response means no connection. Parse errors are
	 * logged and shown as the server-error message.
	 */
	private void loadDeals() {
		((MainFragmentActivity)getActivity()).showProgressDialog();
		
		ApiClient apiClient = ApiClient.getInstance(getActivity());
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("token", session.getToken()); 
		params.put("auth_token", session.getAuthToken());
		params.put("userId", session.getUserId());
		apiClient.sendRequest(session.getBaseUrl() + session.getDealsPath(), params, new ResponseCallback() {
			
			@Override
			public void onResponse(String response) {
				// A reply that arrives after the fragment has left its activity is dropped, since
				// every branch below needs the activity for dialogs and views.
				if (getActivity() != null) {
					if (response != null) {
						try {
							JSONObject job = new JSONObject(response);
							
							// getString throws when status is missing, which sends the reply to
							// the catch below.
							String status = job.getString("status");
							
							if (status.equals("1")) {
								JSONArray arr = job.getJSONArray("response");
								
								// removeAll with the list itself as its argument empties the list,
								// so the new array replaces the old deals instead of adding to
								// them.
								deals.removeAll(deals);
								
								for (int i = 0; i < arr.length(); i ++) {
									deals.add(arr.getJSONObject(i));
								}
								
								// Example: status "1" with an empty response array leaves size 0,
								// so the card shows the no-deals text and the grid is hidden.
								if (deals.size() == 0) {
									emptyCard.setVisibility(View.VISIBLE);
									emptyText.setText("No deals are available in your region currently.");
									dealsList.setVisibility(View.GONE);
								}
								else {
									emptyCard.setVisibility(View.GONE);;
									dealsList.setVisibility(View.VISIBLE);
								}
								
								dealsAdapter.notifyDataSetChanged();
							}
							else if (status.equals("2")) {
								DialogUtils.showSessionExpiredDialog(getActivity());
							}
							else {
								// Any status other than "1" or "2", such as "0", hides the grid
								// but leaves any earlier deals in the list.
								emptyCard.setVisibility(View.VISIBLE);
								emptyText.setText("We are working to bring amazing shops for you.");
								dealsList.setVisibility(View.GONE);
								
								DialogUtils.showMessageDialog(getActivity(), job.optString("message"), true);
							}
						}
						catch (Exception ex) {
							// Reached on malformed JSON, a missing status, or a response entry
							// that is not an array of objects. The views keep their earlier state.
							Logger.error(ex.getMessage());
							DialogUtils.showParseError(getActivity());
						}
						
					}
					else {
						DialogUtils.showNoInternetDialog(getActivity());
					}
					
					((MainFragmentActivity)getActivity()).dismissProgressDialog();
				}
			}
		});
	}
	
	@Override
	public void cleanUp() {
		
	}
	
	/**
	 * Adapter over the fragment's deals list, held by reference. It has one view type and builds
	 * its cells in code rather than from a layout.
	 */
	class DealsAdapter extends RecyclerView.Adapter {
		
		private ArrayList<JSONObject> deals;
		
		public DealsAdapter(ArrayList<JSONObject> datas) {
			deals = datas;
		}

		@Override
		public int getItemCount() {
			return deals.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindItem((DealViewHolder) holder, position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createItemHolder(parent, viewType);
		}
		
		/**
		 * container is the cell root, which receives the click. image is found through the id that
		 * createItemHolder assigns.
		 */
		class DealViewHolder extends RecyclerView.ViewHolder {
			LinearLayout container;
			ImageView image;
			
			public DealViewHolder(View view) {
				super(view);
				container = (LinearLayout) view;
				image = (ImageView) view.findViewById(R.id.typeIV);
			}
		}
		
		public DealViewHolder createItemHolder(ViewGroup parent, int type) {
			LinearLayout layout = new LinearLayout(getActivity());
			layout.setGravity(Gravity.CENTER);
			// getDimension returns pixels for the device density, and the cast drops the fraction.
			// The text-size resource is used here as a padding amount.
			int padding = (int) getResources().getDimension(R.dimen.abc_text_size_title_material);
			layout.setPadding(padding, padding, padding, padding);
			ImageView image = new ImageView(getActivity());
			image.setAdjustViewBounds(true);
			image.setScaleType(ScaleType.CENTER_INSIDE);
			// Without this id, DealViewHolder's findViewById would return null for the image.
			image.setId(R.id.typeIV);
			layout.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			layout.setBackgroundColor(Color.WHITE);
			// The right and bottom margins leave a thin gap between grid cells.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			params.setMargins(0, 0, 3, 4);
			layout.setLayoutParams(params);
			return new DealViewHolder(layout);
		}
		
		public void bindItem(DealViewHolder holder, int position) {
			// Final so the click listener captures this deal. Rebinding a recycled cell sets a new
			// listener, so a tap opens the deal that the cell currently shows.
			final JSONObject deal = deals.get(position);
			
			d_2.a().a(deal.optString("image_url"), holder.image, imageOptions);
			
			holder.container.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					WebViewFragment fragment = new WebViewFragment();
					fragment.dismissProgressEarly = true;
					fragment.url = deal.optString("web_link");
					
					((MainFragmentActivity)getActivity()).showFragment(fragment, false);
				}
			});
		}
		
	}
	
	/**
	 * Serves as the visibility hook. Once a load returns deals, later visits reuse them. An empty
	 * result is fetched again on every visit.
	 */
	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		
		if (menuVisible) {
			if (deals.size() == 0) {
				loadDeals();
			}
			
			// getParentFragment is null when this fragment is not nested, and newFragment may also
			// be null. Either case skips the hide step.
			FrontPageFragment parent = (FrontPageFragment) getParentFragment();
			if (parent != null && parent.newFragment != null) {
				parent.newFragment.otherOffersText.setVisibility(View.GONE);
			}
			
			// Runs even when no fetch starts, redrawing the cells from the current list.
			dealsAdapter.notifyDataSetChanged();
		}
	}

}
