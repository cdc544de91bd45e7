/*
 * Shows the user's referral figures and share link, plus a grid of installed apps that accept
 * plain-text sends. The figures come from a server request whose reply is written into AppPrefs.
 * showReferralInfo reads everything back from prefs, so it draws whatever prefs hold at that
 * moment. The call order matters: onCreateView clears the static loaded flag, onViewCreated binds
 * the text views and starts the app query, and onResume either redraws from prefs or fetches.
 * Picking an app sends the share text straight to it, and a long press on the link copies the link
 * to the clipboard.
 */
package com.cynevex.coupon;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import com.cynevex.coupon.services.ApiClient;
import com.cynevex.coupon.services.ResponseCallback;
import com.cynevex.coupon.utils.AppPrefs;
import com.cynevex.coupon.utils.BaseFragment;
import com.cynevex.coupon.utils.DialogUtils;

public class ReferralPage extends BaseFragment {
	
	/**
	 * Supplies the credentials, endpoint paths, share template, referral code and stored figures.
	 */
	private AppPrefs session;
	
	/**
	 * Filled by loadShareTargets and shared by reference with shareAdapter.
	 */
	private ArrayList<ResolveInfo> shareTargets;
	private ShareAdapter shareAdapter;
	
	private TextView earnedReferralText;
	private TextView friendsReferredText;
	private TextView inactiveFriendsText;
	private TextView shareMessageText;
	private TextView referralUrlText;
	
	/**
	 * Static, so every instance shares it. It is reset each time a view is created, so each new
	 * view fetches until a reply has stored the referral fields, and later resumes reuse the
	 * values stored in prefs.
	 */
	private static boolean referralsLoaded = false;
	
	/**
	 * Grid adapter over the apps returned by the share query. Each cell is an icon above a label,
	 * both built in code.
	 */
	class ShareAdapter extends BaseAdapter {
		
		/**
		 * Stored in each cell's tag, so a recycled cell skips building its views again.
		 */
		class ShareItemHolder {
			ImageView icon;
			
			TextView label;
		}
		
		private ArrayList<ResolveInfo> items;

		public ResolveInfo getResolveInfo(int index) {
			return items.get(index);
		}

		public ShareAdapter(ArrayList<ResolveInfo> infos) {
			items = infos;
		}
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int index) {
			return getResolveInfo(index);
		}

		@Override
		public long getItemId(int index) {
			// Every item reports id 0; the click listener works from the position instead.
			return 0;
		}

		@Override
		public View getView(int index, View convert, ViewGroup parent) {
			ShareItemHolder holder = null;
			View view = convert;
			
			ResolveInfo info = getResolveInfo(index);
			
			// A null convert view means there is no cell to recycle, so a new one is built and its
			// holder is stored as the tag. Otherwise the tag returns the holder built earlier.
			if (view == null) {
				holder = new ShareItemHolder();
				
				// getDimension returns pixels, and the cast truncates any fraction.
				int padding = (int) getResources().getDimension(R.dimen.abc_action_bar_subtitle_bottom_margin_material);
				
				LinearLayout layout = new LinearLayout(getActivity());
				view = layout;
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setGravity(Gravity.CENTER);
				layout.setPadding(padding, padding, padding, padding);
				
				holder.icon = new ImageView(getActivity());
				holder.icon.setScaleType(ScaleType.CENTER_INSIDE);
				holder.icon.setAdjustViewBounds(true);
				
				holder.label = new TextView(getActivity());
				holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				holder.label.setTextColor(Color.BLACK);
				holder.label.setGravity(Gravity.CENTER);
				
				layout.addView(holder.icon, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				layout.addView(holder.label, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				
				view.setTag(holder);
			}
			else {
				holder = (ShareItemHolder) view.getTag();
			}
			// The icon and label are loaded from the package manager on every bind, including for
			// recycled cells.
			holder.icon.setImageDrawable(info.activityInfo.loadIcon(getActivity().getPackageManager()));
			holder.label.setText(info.activityInfo.loadLabel(getActivity().getPackageManager()));
			
			return view;
		}
		
	}

	@Override
	public void cleanUp() {
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.referral_frag, null);
		session = new AppPrefs(getActivity());
		
		// Resetting the flag here makes the first onResume after each view creation fetch fresh
		// figures, even if an earlier instance had loaded them.
		ReferralPage.referralsLoaded = false;
		
		LinearLayout parentLL = (LinearLayout)view.findViewById(R.id.parentLL);
		// The cast requires the host to be MainFragmentActivity, as do the progress-dialog and
		// hideOfferViews calls elsewhere in this class.
		parentLL.setPadding(0, 0, 0, ((MainFragmentActivity)getActivity()).getActionBarHeight());
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// onResume runs after onViewCreated, so the text views that both branches use are already
		// bound.
		if (ReferralPage.referralsLoaded)
			showReferralInfo();
		else
			loadReferralInfo();
		
		((MainFragmentActivity)getActivity()).hideOfferViews();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		shareTargets = new ArrayList<ResolveInfo>();
		shareAdapter = new ShareAdapter(shareTargets);
		
		shareMessageText = (TextView) view.findViewById(R.id.share_message);
		friendsReferredText = (TextView) view.findViewById(R.id.friendsReferred);
		earnedReferralText = (TextView) view.findViewById(R.id.earnedReferral);
		inactiveFriendsText = (TextView) view.findViewById(R.id.inactiveFriends);
		referralUrlText = (TextView) view.findViewById(R.id.referralUrlTV);
		
		GridView shareGrid = (GridView) view.findViewById(R.id.shareGrid);
		shareGrid.setAdapter(shareAdapter);
		shareGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> view, View v, int position, long arg3) {
				// The position indexes shareTargets directly, which matches the grid because the
				// adapter holds the same list.
				if (shareTargets != null) {
					try {
						ResolveInfo info = shareTargets.get(position);
						ActivityInfo act = info.activityInfo;
						
						// Naming the exact activity sends the intent straight to the chosen app
						// without a chooser.
						ComponentName act_name = new ComponentName(act.applicationInfo.packageName, act.name);
						Intent intent=new Intent(Intent.ACTION_SEND);
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						intent.setComponent(act_name);

						intent.setType("text/plain");
						// Example: the template "Join with <ReferralCode>" and the code "AB12"
						// produce the referal_msg string, a space, then "Join with AB12".
						// String.replace replaces every occurrence of the placeholder.
						intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.referal_msg)+" "+session.getShareTemplate().replace("<ReferralCode>", session.getReferralCode()));
						startActivity(intent);
					}
					catch (Exception ex) {}
				}
			}
		});
		
		// The long press copies whatever the link view currently shows. showReferralInfo sets that
		// text; until then it is the layout's own text.
		referralUrlText.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("Referral Link", referralUrlText.getText().toString());
				clipboard.setPrimaryClip(clip);
				Toast.makeText(getActivity(), getString(R.string.referral_copied), Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		
		loadShareTargets();
	}
	
	private void loadShareTargets() {
		// The package query runs off the main thread, and onPostExecute hands the result back on
		// the main thread to be appended to the grid.
		new AsyncTask<Void, Void, ArrayList<ResolveInfo>>() {

			@Override
			protected ArrayList<ResolveInfo> doInBackground(Void... params) {
				
				ArrayList<ResolveInfo> infos = null;
				
				try {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					intent.setType("text/plain");
					// Extras play no part in intent resolution, so this text does not change which
					// apps match; only the action and the text/plain type do.
					intent.putExtra(Intent.EXTRA_TEXT, session.getShareTemplate().replace("<ReferralCode>", session.getReferralCode()));
					
					PackageManager pm = getActivity().getPackageManager();
					// MATCH_DEFAULT_ONLY keeps only activities that accept the default category. A
					// failed cast, a null activity after detaching, or any other exception leaves
					// infos null.
					infos = (ArrayList<ResolveInfo>) pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				}
				catch (Exception ex) {}
				
				return infos;
			}
			
			@Override
			protected void onPostExecute(ArrayList<ResolveInfo> result) {
				onShareTargetsLoaded(result);
			}
			
			protected void onShareTargetsLoaded(ArrayList<ResolveInfo> result) {
				super.onPostExecute(result);
				
				// A null result adds nothing, so the grid stays empty. A non-null result is
				// appended to the list, not swapped in.
				if (result != null) {
					shareTargets.addAll(result);
					shareAdapter.notifyDataSetChanged();
				}
			}
			
		}.execute(new Void[]{});
	}
	
	private void loadReferralInfo() {
		if (getActivity() != null) {
			((MainFragmentActivity)getActivity()).showProgressDialog();
			
			// The double-brace map is an anonymous subclass, which is why the serial warning is
			// suppressed. It reads session and getString when the map is built.
			@SuppressWarnings("serial")
			Map<String, String> params = new LinkedHashMap<String, String>() {
				{
					put("userId", session.getUserId());
					put("token", session.getToken());
					put("auth_token", session.getAuthToken());
					put("otherApp", getString(R.string.mojo_clone_number));
				}
			};
			
			ApiClient.getInstance(getActivity()).sendRequest(session.getBaseUrl()+session.getReferralPath(), params, new ResponseCallback() {
				
				@Override
				public void onResponse(String response) {
					if (getActivity() != null) {
						// A null or blank reply shows no dialog; only the progress dialog is
						// closed below.
						if (response != null && response.trim().length() >= 1) {
							try {
								JSONObject root = new JSONObject(response);
								String status = root.getString("status");
								// Every reply must contain message. A success reply without it
								// throws here and reaches the parse-error dialog without storing
								// anything.
								String message = root.getString("message");
								
								if (status.equals("2")) {
									DialogUtils.showSessionExpiredDialog(getActivity());
								}
								else if (status.equals("0")) {
									DialogUtils.showMessageDialog(getActivity(), message, false);
								}
								else {
									// Any status other than "0" or "2" counts as success. If a key
									// is missing, the setters before it have already written their
									// values, the flag stays false, and the parse-error dialog is
									// shown.
									session.setShareLink(root.getString("shareLink"));
									session.setShareText(root.getString("shareText"));
									session.setFriendsReferred(root.getString("friendReferred"));
									session.setEarnedReferrals(root.getString("earnedReferrals"));
									session.setInactiveFriends(root.getString("inactiveFriend"));
									session.setReferralReward(root.getString("referralReward"));
									// Set only once the fields are stored. Any other reply leaves it
									// false, so the next resume asks again.
									ReferralPage.referralsLoaded = true;
									
									showReferralInfo();
								}
							}
							catch (Exception ex) {
								// The progress dialog is still dismissed after this, because the
								// dismiss call sits outside the try block.
								DialogUtils.showParseError(getActivity());
							}
						}
						((MainFragmentActivity)getActivity()).dismissProgressDialog();
					}
				}
			});
		}
	}
	
	private void showReferralInfo() {
		// Every value is read back from prefs, so this makes no request. The figure fields are
		// parsed as HTML.
		shareMessageText.setText(Html.fromHtml(session.getShareMessage()));
		friendsReferredText.setText(Html.fromHtml(session.getFriendsReferred()));
		earnedReferralText.setText(Html.fromHtml(session.getEarnedReferrals()));
		inactiveFriendsText.setText(Html.fromHtml(session.getInactiveFriends()));
		// Shows the same template-with-code text that the share intent sends, without the
		// referal_msg prefix.
		referralUrlText.setText(session.getShareTemplate().replace("<ReferralCode>", session.getReferralCode()));
	}
	

}
