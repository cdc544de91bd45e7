/*
 * Displays one payout offer as an image with an HTML description. Tapping the image opens a dialog
 * with two payout choices. The dialog reuses the settings dialog layout and hides its settings
 * rows. Its first button maps to the first payout option and its second button to the second.
 * Either choice records the action and the option on payoutDialog and runs
 * PermissionChecker.check. The payout starts at once only when that check returns 0. Both the page
 * and the dialog pass payoutDialog's imageOptions along with the image URL.
 */
package com.cynevex.coupon;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.b.a.b.d_2;

import com.cynevex.coupon.utils.AppPrefs;
import com.cynevex.coupon.utils.PayoutOption;
import com.cynevex.coupon.utils.PermissionChecker;
import com.cynevex.coupon.view.CustomDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Shows one gift card's offer. Its creator sets offerData (the card: "value" payout options and
 * "imgUrl") and payoutDialog (the payout dialog that runs the payout) before the view is created.
 */
public class OfferFragment extends Fragment {
	
	/**
	 * This fragment writes pendingAction and selectedPayout on this object and reads its
	 * imageOptions.
	 */
	public RechargePayoutDialog payoutDialog;
	
	/**
	 * Read through unchecked casts. "value" must hold an ArrayList of PayoutOption with at least
	 * one entry, and "imgUrl" must hold a String or null.
	 */
	public LinkedHashMap<String, Object> offerData;
	private String title;
	private ImageView offerImage;
	private TextView descText;
	
	/**
	 * Index 0 of options must exist, because the title and the image link read it without a size
	 * check.
	 */
	private void showOfferDialog(final ArrayList<PayoutOption> options) {
		final CustomDialog dialog = new CustomDialog(getActivity(), LinearLayout.LayoutParams.WRAP_CONTENT, R.color.white, false);
		
		LayoutInflater inflater= getActivity()
				.getLayoutInflater();
		
		View view = inflater.inflate(R.layout.settings_dialog, null);
		
		
		// The inflated settings view goes into the dialog's content frame, so the findViewById
		// calls below search the dialog, including the settings rows hidden next.
		LinearLayout contentFrame = (LinearLayout)dialog.findViewById(R.id.content_frame);
		contentFrame.addView(view);
		dialog.setTitle(getString(R.string.setting));
		((TextView)dialog.findViewById(R.id.tvChangePassword)).setVisibility(View.GONE);
		((TextView)dialog.findViewById(R.id.tvChangeName)).setVisibility(View.GONE);
		((TextView)dialog.findViewById(R.id.tvSecurePayout)).setVisibility(View.GONE);
		((TextView)dialog.findViewById(R.id.dialogTitle)).setText(getString(R.string.payout_options));
		
		final TextView titleText = (TextView) dialog.findViewById(R.id.textTitle);
		final ImageView dialogImage = (ImageView) dialog.findViewById(R.id.dialogIV);
		// These are the settings layout's age and referer rows, relabelled with the get_this_free
		// and fifty_off strings.
		final TextView firstOptionButton = (TextView) dialog.findViewById(R.id.tvUpdateAge);
		final TextView secondOptionButton = (TextView) dialog.findViewById(R.id.tvUpdateReferer);
		
		TableRow row = (TableRow)dialog.findViewById(R.id.tr);
		row.setVisibility(View.VISIBLE);

		final AppPrefs prefs = new AppPrefs(getActivity());
		firstOptionButton.setText(getString(R.string.get_this_free));
		secondOptionButton.setText(getString(R.string.fifty_off));
		
		dialogImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try
				{
					// Opens the first option's link with ACTION_VIEW. If no activity handles it or
					// the link is null, the exception is printed and the dialog stays open,
					// because dismiss comes after startActivity.
					String link = options.get(0).link;
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(link));
					startActivity(intent);
					dialog.dismiss();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				
			}
		});
		
		String url = (String) offerData.get("imgUrl");
		// A null, empty or whitespace-only URL skips the call, leaving the dialog image as the
		// layout defines it.
		if (url != null && url.trim().length() > 0)
			d_2.a().a(url,dialogImage, payoutDialog.imageOptions, new com.b.a.b.f.c_2() {

				@Override
				public void a(String imageUri, View view) {

					super.a(imageUri, view);
				}

				@Override
				public void a(String imageUri, View view, Bitmap loadedImage) {

					super.a(imageUri, view, loadedImage);

					dialogImage.setAdjustViewBounds(true);

				}

				@Override
				public void a(String imageUri, View view, com.b.a.b.a.b_2 failReason) {

					super.a(imageUri, view, failReason);
				}
			});
		
		titleText.setText(Html.fromHtml(options.get(0).description));
		
		firstOptionButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (options.size() > 0) {
					
					final PayoutOption option = options.get(0);
					// Disabling the button for 5000 ms (five seconds) blocks repeated taps. The
					// posted runnable re-enables it even after the dialog has been dismissed.
					firstOptionButton.setEnabled(false);
					firstOptionButton.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							firstOptionButton.setEnabled(true);
						}
					}, 5000);
					// The pending action and chosen option are stored before the check, because
					// check receives payoutDialog. When the result is not 0, that state is
					// what remains for the payout.
					payoutDialog.pendingAction = 3; 
					payoutDialog.selectedPayout = option;
					int result = PermissionChecker.check(getActivity(), prefs, payoutDialog);
					if (result == 0)
						payoutDialog.startPayout(option);
				}
				
				// The dialog is dismissed on every tap, including when options is empty.
				dialog.dismiss();
			}
		});
		
		secondOptionButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With only one option, this button does nothing except close the dialog.
				if (options.size() > 1) {
					
					final PayoutOption option = options.get(1);
					secondOptionButton.setEnabled(false);
					secondOptionButton.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							secondOptionButton.setEnabled(true);
						}
					}, 5000);
					// Same pending action value, 3, as the first button; only the chosen option
					// differs.
					payoutDialog.pendingAction = 3; 
					payoutDialog.selectedPayout = option;
					int result = PermissionChecker.check(getActivity(), prefs, payoutDialog);
					if (result == 0)
						payoutDialog.startPayout(option);
				}
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	public String getTitle() {
		return title;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.gift_pager_row, null);
		offerImage = (ImageView) view.findViewById(R.id.offerIV);
		descText = (TextView) view.findViewById(R.id.descTV);
		
		offerImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog is built anew on every tap from the current offerData.
				showOfferDialog((ArrayList<PayoutOption>)offerData.get("value"));
			}
		});
		
		// Throws IndexOutOfBoundsException if the value list is empty, since index 0 is read
		// without a guard.
		descText.setText(Html.fromHtml(((ArrayList<PayoutOption>)offerData.get("value")).get(0).description));
		String url = (String) offerData.get("imgUrl");
		if (url != null && url.trim().length() > 0)
			d_2.a().a(url,offerImage, payoutDialog.imageOptions, new com.b.a.b.f.c_2() {

				@Override
				public void a(String imageUri, View view) {

					super.a(imageUri, view);
				}

				@Override
				public void a(String imageUri, View view, Bitmap loadedImage) {

					super.a(imageUri, view, loadedImage);

					// adjustViewBounds is switched on only in the override that receives a Bitmap,
					// so the view then keeps that bitmap's aspect ratio.
					offerImage.setAdjustViewBounds(true);

				}

				@Override
				public void a(String imageUri, View view, com.b.a.b.a.b_2 failReason) {

					super.a(imageUri, view, failReason);
				}
			});
		
		return view;
	}
	
}
