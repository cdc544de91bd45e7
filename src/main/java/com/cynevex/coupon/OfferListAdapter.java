package com.cynevex.coupon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.b.d_2;
import com.cynevex.coupon.services.ApiClient;
import com.cynevex.coupon.services.ResponseCallback;
import com.cynevex.coupon.utils.AppPrefs;
import com.cynevex.coupon.utils.CampaignData;
import com.cynevex.coupon.utils.OfferItem;
import com.cynevex.coupon.utils.PromoOffer;
import com.cynevex.coupon.utils.WebViewLoader;
import com.levelupstudio.recyclerview.ExpandableRecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Manages the data set and responds to user interactions of elements within 
 * the offer list.
 */
public class OfferListAdapter extends ExpandableRecyclerView.ExpandableAdapter {
	
	/**
	 * Group click handlers use this fragment to open tasks and to reach its task list.
	 */
	private TaskFragment fragment;
	private Context activity;
	/**
	 * Children are keyed by group type id, so all groups sharing a type show the same child list.
	 */
	private LinkedHashMap<Integer, ArrayList<?>> childrenByType;
	private ArrayList<OfferItem> groups;
	
	private AppPrefs prefs;
	/**
	 * -1 means no group is highlighted; otherwise this is the index of the highlighted group.
	 */
	public int selectedPosition = -1;
	private com.b.a.b.c_2 imageOptions;
	
	/**
	 * The most recently clicked group position
	 */
	public int clickedPosition;
	
	
	
	/**
	 * Constructor
	 * @param fragment The fragment is used for controlling and launching child
	 * fragments on user interaction with elements of the list. 
	 * @param groups The raw data items
	 * @param childrenByType The child items, keyed by the type of their group.
	 */
	public OfferListAdapter(TaskFragment fragment, ArrayList<OfferItem> groups,
			LinkedHashMap<Integer, ArrayList<?>> childrenByType) {
		
		activity = fragment.getActivity();
		this.groups = groups;
		this.childrenByType=childrenByType;
		this.fragment = fragment;
		prefs =  new AppPrefs(activity);
		
		//initially select the top item in the list
		clickedPosition = 0;
		selectedPosition = 0;
		
		// Group and child icons share these options, so both load the same way.
		imageOptions = new com.b.a.b.c_2.a_2()
			.a(R.drawable.mojologo_header)
			.b(R.drawable.mojologo_header)
  		   	.a(true)
  		   	.b(true)
  		   	.c(true)
  		   	.a(new com.b.a.b.c.b_2(300))
  		   	.a();
		
	}
	
	
	public static class OfferViewHolder extends ExpandableRecyclerView.c_2 {
		
		/*
		 * Views of group rows (view type 0) and of child rows (any other
		 * view type); only the ones of the inflated row type are set.
		 */
		RelativeLayout taskRow;
		RelativeLayout dummyRow;
		ImageView offerIcon;
		ImageView arrowIcon;
		TextView descText;
		
		TextView rewardText;
		TextView dataText;
		TextView detailsText;
		TextView selectButton;
		ImageView rowIcon;
		TextView appText;
		TextView retentionText;
		LinearLayout parentLayout;
		
		/**
		 * Constructor, looks up the views of the given row type
		 * @param offerView The inflated row view
		 * @param type The view type of the row
		 */
		public OfferViewHolder(View offerView, int type) {
			super(offerView);
    		// Only the views of the inflated row type are looked up; the others stay null, so each
    		// bind method must touch only its own row's fields.
    		if (type == 0) {
    			
		        taskRow = (RelativeLayout)offerView.findViewById(R.id.taskRowRL);
		        dummyRow = (RelativeLayout)offerView.findViewById(R.id.dummyRL);
		        offerIcon = (ImageView)offerView.findViewById(R.id.offerwallIV);
		        arrowIcon = (ImageView)offerView.findViewById(R.id.arrowIV);
		        descText = (TextView)offerView.findViewById(R.id.descTV);
    		} else {
    			rewardText = (TextView) offerView.findViewById(R.id.tvreward);
    			dataText = (TextView) offerView.findViewById(R.id.dataTV);
    			detailsText = (TextView) offerView.findViewById(R.id.tvDetails);
    			selectButton = (TextView) offerView.findViewById(R.id.btSelect);
    			rowIcon = (ImageView) offerView.findViewById(R.id.row_icon);
    			appText = (TextView) offerView.findViewById(R.id.tvApp);
    			retentionText = (TextView) offerView.findViewById(R.id.retentionTV);
    			parentLayout = (LinearLayout) offerView.findViewById(R.id.parentLL);
    		}
		}
	}
	
	/**
	 * The event is sent without waiting; the response is ignored.
	 */
	private void postEvent(String eType){		

		Map<String,String> params = new LinkedHashMap<String,String>();
		
		params.put("userId",prefs.getUserId());
	    params.put("token",prefs.getToken());
		params.put("auth_token",prefs.getAuthToken());
		params.put("type",eType);
				
		ApiClient.getInstance(activity).sendRequest(prefs.getBaseUrl()+prefs.getEventPath(), params,new ResponseCallback() {
			
            @Override
            public void onResponse(String msg) {
              return;
            }            	
            
        });
		
	}
	
	/**
	 * Returning the group item count in the raw data set
	 * @return int The number of items
	 */
	@Override
	public int a() {
		return groups.size();
	}
	/**
	 * Returns the view type of the group at the given position
	 * @return int The view type
	 */
	@Override
	protected int a(int position) {
		// All group rows are of the same type
		return 0;
	}
	
	/**
	 * Returns the view type of child rows
	 * @return int The view type
	 */
	@Override
	protected int a(int groupPosition, int childPosition) {
		// Every child uses view type 1, which createRowHolder maps to list_row_layout2.
		return 1;
	}
	
	
	/**
	 * Inflates the cell layout from layout XML file and instantiates it to
	 * the OfferViewHolder.
	 * @param parent The parent view
	 * @param viewType The view type of the row
	 * @return OfferViewHolder The current row
	 */
	protected OfferViewHolder createRowHolder(ViewGroup parent,int viewType) {
		View offerView;
		// The context is the fragment's activity, captured at construction.
		LayoutInflater inflater = ((Activity)activity).getLayoutInflater();
		if(viewType == 0){
			offerView = inflater.inflate(R.layout.task_row_layout, parent, false);
		}else{
			offerView = inflater.inflate(R.layout.list_row_layout2, parent, false);
		}
			
		return new OfferViewHolder(offerView,viewType);
	}
	
	
	/**
	 * Handles binding data to the views of a group row, including images,
	 * selection state and the click listener.
	 * @param holder The holder of this view position
	 * @param position The position of current View.
	 */
	protected void bindGroupRow(final OfferViewHolder holder, final int position) {

		// Positions past the end give null, and the row is then left unbound.
		final OfferItem oItem = getGroup(position);
		
		if(oItem != null){
			
			// Holders are recycled, so both selection states are set on every bind; otherwise a
			// reused row would keep an old highlight.
			if (selectedPosition == position) {
				holder.dummyRow.setSelected(true);
				holder.arrowIcon.setSelected(true);
			} else {
				holder.dummyRow.setSelected(false);
				holder.arrowIcon.setSelected(false);
			}
			holder.descText.setText(oItem.description);
			//load the group icon
			d_2.a().a(oItem.getImageUrl(),
					holder.offerIcon, imageOptions);
			
			//click listener for each group row
			holder.taskRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					if(!fragment.taskList.a()){
						return;
					}
					
					// The type is read from AppPrefs.offerGroups, not from groups, so the two
					// lists must be in the same order for position to match.
					int cType = AppPrefs.offerGroups.get(position).getTypeId();
					// Types 1, 16 and 18 toggle inline in the list; any other type opens a task
					// through the fragment instead.
					if(cType ==1 || cType==16 || cType==18 ){
						// The toast is only a notice; the row still toggles when no offers exist
						// for the type.
						if(!AppPrefs.offersByType.containsKey(cType)){
							Toast.makeText(activity, activity.getString(R.string.no_data_found), Toast.LENGTH_SHORT).show();
						} 
						RelativeLayout activeRow = (RelativeLayout) v;
						if (selectedPosition >= 0) {
							
							fragment.taskList.b(selectedPosition);
							OfferListAdapter.this.notifyDataSetChanged();
						}
						// A second click on the selected row clears the selection, leaving
						// selectedPosition at -1.
						if (holder.dummyRow.isSelected()) {
							holder.dummyRow.setSelected(false);
							holder.arrowIcon.setSelected(false);
							// This relies on the clicked row's second child carrying the selection
							// state, so task_row_layout must keep that child order.
							activeRow.getChildAt(1).setSelected(false);
							selectedPosition = -1;
						} else {
							fragment.taskList.a(position);
							OfferListAdapter.this.notifyDataSetChanged();
							holder.dummyRow.setSelected(true);
							activeRow.getChildAt(1).setSelected(true);
							selectedPosition = position;
						}
					}else{
						// The previous selection is passed to taskList.b only when it is a
						// different group.
						if(selectedPosition>=0 && selectedPosition!=position){
							fragment.taskList.b(selectedPosition);
						}
						fragment.openTask(AppPrefs.offerGroups,position);
						selectedPosition = position;
					}	
					
					// This is updated on every click that gets past the guard, including a
					// deselection.
					clickedPosition = position;
				}
			});
			
		}
	}
	
	
	/**
	 * Handles binding data to the views of a child row, including images,
	 * offer details, and listeners.
	 * @param holder The holder of this view position
	 * @param groupPosition The position of the group.
	 * @param childPosition The position of the child within the group.
	 */
	protected void bindChildRow(OfferViewHolder holder, final int groupPosition, int childPosition) {
		if (groups.size() > groupPosition) {
			final int type = groups.get(groupPosition).getTypeId();
			CampaignData offer = null;
			PromoOffer promo = null;
			Object child = getChild(groupPosition, childPosition);
			if (child != null) {
				// Type 18 children must be PromoOffer and all others CampaignData, or the cast
				// throws ClassCastException.
				if (type == 18) {
					promo = (PromoOffer) child;
				} else {
					offer = (CampaignData) child;
				}
				
				// Promo rows never set the app name, so it stays empty.
				String details = "";
				String reward = "";
				String iconUrl = "";
				String appName = "";
				
				if (offer != null) {
					
					details = offer.details;
					reward = offer.reward;
					appName = offer.appName;
					iconUrl = offer.imageUrl;
					holder.rewardText.setVisibility(View.VISIBLE);
					holder.appText.setVisibility(View.VISIBLE);
					
					// The data line is shown only when dataAmount is non-blank and dataFlag is
					// "1"; both fields must be non-null.
					if(!offer.dataAmount.trim().equals("") && offer.dataFlag.equals("1")){
						holder.dataText.setVisibility(View.VISIBLE);
						holder.dataText.setText("GET "+offer.dataAmount+ " FREE");
					}else{
						holder.dataText.setVisibility(View.GONE);
					}
					if (offer.hasRetention) {
						holder.retentionText.setVisibility(View.VISIBLE);
						holder.retentionText.setText(offer.retentionText);
					} else {
						holder.retentionText.setVisibility(View.GONE);
					}
					if (prefs.getTaskStatus().equals("start") && prefs.getCampaignId().equals(offer.campaignKey)) {
						 holder.selectButton.setText(" "+ activity.getString(R.string.open)+" ");
						} else {
							holder.selectButton.setText(offer.buttonText);
						}
					
					// Type 16 overrides the label and retention set above, whatever the task
					// state.
					if (type == 16) {
						holder.retentionText.setVisibility(View.GONE);
						holder.selectButton.setText(activity.getString(R.string.open));
					}
				} else if (promo != null) {
					details = promo.description;
					reward = "";
					iconUrl = promo.iconUrl;
					holder.selectButton.setText(activity.getString(R.string.open));
					holder.retentionText.setVisibility(View.GONE);
					holder.rewardText.setVisibility(View.GONE);
					holder.appText.setVisibility(View.GONE);
					holder.dataText.setVisibility(View.GONE);
				}
				
				if (details == null) {
					details = "";
				}
				holder.detailsText.setText(details.trim());
				holder.appText.setText(appName);
				// A custom currency name is shown as an HTML prefix to the reward; an empty name
				// or "mojo" in any case shows the coin icon instead.
				if (!prefs.getCurrencyName().equalsIgnoreCase("mojo") && !prefs.getCurrencyName().equals("")){
					holder.rewardText.setText(Html.fromHtml(prefs.getCurrencyName()+" "+reward));
				}else{
					holder.rewardText.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.menu_coin), null, null, null);
					holder.rewardText.setText(reward);
				}
				
				// These are final copies for the listener; exactly one of them is non-null.
				final CampaignData fOffer = offer;
				final PromoOffer fPromo = promo;
				holder.parentLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						
						// Promo rows leave this empty.
						String packageName = "";
						if (fOffer != null) {
							packageName = fOffer.packageName;
						}
						
						// The event is posted before any branch runs, so it is sent even when the
						// click is then refused.
						postEvent(groups.get(groupPosition).typeName);
						// Promo rows are handled first and skip the active-task check; a
						// socialType outside 1 to 4 leaves SocialFragment.socialType unchanged but
						// still sets mode.
						if (type == 18) {
							switch (fPromo.socialType) {
							case 1:
								SocialFragment.socialType = "facebook";
								break;
							case 2:
								SocialFragment.socialType = "twitter";
								break;
							case 3:
								SocialFragment.socialType = "gplus";
								break;
							case 4:
								SocialFragment.socialType = "share";
								break;
							}
							SocialFragment.mode = fPromo.socialType;
							((MainFragmentActivity)activity).showFragment(new SocialFragment(), true);
						} else if (prefs.hasActiveTask() && !packageName.equals(prefs.getTaskPackage())) {
							Toast.makeText(activity, activity.getString(R.string.complete_current_task), Toast.LENGTH_LONG).show();
						} else if (type == 1) {
							OfferDescFragment descFragment = new OfferDescFragment();
							descFragment.offer = fOffer;
							((MainFragmentActivity)activity).showFragment(descFragment, true);
						} else {
							// Example: user "u1" and campaign "c9" at time 123456 give
							// "u1-c9-123456-" followed by the mojo_clone_number string.
							String cId = prefs.getUserId()+"-"+fOffer.campaignKey+"-"+System.currentTimeMillis()+"-"+activity.getString(R.string.mojo_clone_number);
							prefs.setClickId(cId);
							// Stored campaign details are overwritten only when no task is active;
							// a non-numeric reward throws NumberFormatException here.
							if (!prefs.hasActiveTask()) {
								prefs.setTaskPackage(fOffer.packageName);
								prefs.setCampaignName(fOffer.campaignName);
								prefs.setCampaignDesc(fOffer.campaignDesc);			
								prefs.setCampaignId(fOffer.campaignKey);
								prefs.setPayout(Float.parseFloat(fOffer.reward));
							}
							String deviceName, imei, deviceModel, country, location;
							TelephonyManager manager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
							deviceName = Build.MANUFACTURER;
							deviceModel = Build.MODEL;
							imei = manager.getDeviceId();
							
							// When no device id is available, ANDROID_ID is sent in its place.
							if(imei == null){
								imei =Settings.Secure.getString(activity.getContentResolver(),
										Settings.Secure.ANDROID_ID); 
							}
							// location carries a country code, taken from the SIM or else from the
							// locale.
							country = manager.getSimCountryIso();
							if (country == "" || country.length() == 0) {
								country = activity.getResources().getConfiguration().locale.getCountry();
							}
							location = country;
							Map<String,String> params = new LinkedHashMap<String,String>();
							params.put("deviceName",deviceName);
							params.put("deviceModel",deviceModel);
							params.put("imei",imei);
							params.put("userId",prefs.getUserId());
							params.put("campId",prefs.getCampaignId());
							params.put("location",location);
							params.put("status", prefs.getTaskStatus());
							params.put("token",prefs.getToken());
							params.put("auth_token",prefs.getAuthToken());

							if(!prefs.getClickId().equals(""))
								params.put("uniqueId", prefs.getClickId());
							
							// The start request is not awaited; navigation below proceeds at once.
							ApiClient.getInstance(activity).sendRequest(prefs.getBaseUrl()+prefs.getCampaignStartPath(), params,new ResponseCallback() {
								@Override
					            public void onResponse(String msg) {
					            	return;
					            }            	
					          });
							
							if(fOffer.trackingUrl.length()>0){
								try{
									
									// Both {click_id} and [click_id] get the click id, and
									// {google_aid} gets the advertising id.
									String trackingUrl = fOffer.trackingUrl.replace("{click_id}", prefs.getClickId()).replace("[click_id]", prefs.getClickId()).replace("{google_aid}", prefs.getAdvertisingId());
									Uri url = Uri.parse(trackingUrl);
									
									// webLink 1 hands the URL to an external viewer; any other
									// value loads it through WebViewLoader.
									if(fOffer.webLink == 1)
									{	
										activity.startActivity(new Intent(android.content.Intent.ACTION_VIEW, url));
									} else {
										WebViewLoader.getInstance(activity).showUrl(trackingUrl).markCancelled();
									}
								}catch(Exception e){
										Toast.makeText(activity, activity.getString(R.string.server_error), Toast.LENGTH_LONG).show();
										
								}
							} else {
								// With no tracking URL, the store page is opened for the stored
								// task package, which is set above only when no task was active.
								Uri uri = Uri.parse("market://details?id=" + prefs.getTaskPackage());
								try {
									activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
								} catch (Exception e) {
									Toast.makeText(activity, activity.getString(R.string.server_error), Toast.LENGTH_LONG).show();
								}
							}
						}
					
						
					}
				});
				
				
				
				// Null or blank icon URLs skip loading.
				if (holder.rowIcon != null && iconUrl != null && iconUrl.trim().length() > 0) {
					d_2.a().a(iconUrl,
							holder.rowIcon, imageOptions);
				}
				
			}
		}
		
	}
	

	
	/**
	 * Binds data in groupPosition to the group row view
	 * @param viewHolder The current holder
	 * @param groupPosition The position to data in the main group.
	 */
	@Override
	protected void a(ExpandableRecyclerView.c_2 viewHolder, int groupPosition) {
		OfferViewHolder holder = (OfferViewHolder) viewHolder;
		bindGroupRow(holder, groupPosition);
	}
	
	/**
	 * Binds data in groupPosition, childPosition to the cell view
	 * @param viewHolder The current holder
	 * @param groupPosition The position to data in the main group.
	 * @param childPosition The position to data in the specified sub-category
	 * of the main group.
	 */
	@Override
	protected void a(ExpandableRecyclerView.c_2 viewHolder, int groupPosition, int childPosition) {
		OfferViewHolder holder = (OfferViewHolder) viewHolder;
		bindChildRow(holder, groupPosition, childPosition);
	}
	

	
	/**
	 * Returns the number of cells for the given group given its group position
	 * @param groupPosition The position for the data of the main group
	 * @return int The number of sub-category items
	 */
	@Override
	public int b(int groupPosition) {
		// Negative or out-of-range positions, and types with no child list, report zero children.
		if (groups.size() > groupPosition && groupPosition >= 0) {
			int type = groups.get(groupPosition).getTypeId();
			if (childrenByType.containsKey(type)) {
				return childrenByType.get(type).size();
			}
		}
		return 0;
	}
	
	
	/**
	 * Creates the view holder for a row of the given view type
	 * @param parent The parent view
	 * @param viewType The view type of the row
	 * @return The row view holder
	 */
	@Override
	protected ExpandableRecyclerView.c_2 b(ViewGroup parent, int viewType) {
		return createRowHolder(parent,viewType);
	}
	

	@Override
	public long d(int groupPosition) {
		return 0;
	}

	public Object getChild(int groupPosition, int childPosition) {
		// Positions outside the group or child list return null, so callers must check.
		if (a() > groupPosition) {
			int type = getGroup(groupPosition).getTypeId();
			if(childrenByType.containsKey(type) && childrenByType.get(type).size()>childPosition){
				return childrenByType.get(type).get(childPosition);
			}
		}
		return null;
	}

	/**
	 * Selects the top group again, as the constructor does, and collapses the group selected
	 * before.
	 */
	public void reset() {
		if (selectedPosition > 0) {
			fragment.taskList.b(selectedPosition);
		}
		clickedPosition = 0;
		selectedPosition = 0;
		notifyDataSetChanged();
	}

	public OfferItem getGroup(int groupPosition) {
		if(groups.size()>groupPosition){
			return groups.get(groupPosition);
		}
		return null;
	}



}
