/*
 * Runs the profile settings screen for the signed-in user, covering name, age, picture, password,
 * referral code, secure mode and payout email. populateViews copies values from the AppPrefs store
 * into the views. Each edit fills the shared params map, then a request method posts it through
 * ApiClient to the store's base URL plus an endpoint and handles the reply in a ResponseCallback.
 * A reply status of "2" opens the session-expired dialog, and other replies mostly show the stored
 * message, with some also updating the store and repopulating the views. onCreateView must run
 * before any handler because it sets loginStore and activity, and onViewCreated binds the views
 * that populateViews writes.
 */
package com.cynevex.coupon;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.b.c.b_2;
import com.b.a.b.c_2;
import com.b.a.b.d_2;
import com.cynevex.coupon.services.ApiClient;
import com.cynevex.coupon.services.ResponseCallback;
import com.cynevex.coupon.utils.AppPrefs;
import com.cynevex.coupon.utils.BaseFragment;
import com.cynevex.coupon.utils.DialogUtils;
import com.cynevex.coupon.utils.DrawerRefresher;
import com.cynevex.coupon.utils.ResponseParser;
import com.cynevex.coupon.utils.ViewAnimator;
import com.cynevex.coupon.view.CustomDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is the click listener for its own rows, the picture and the referral text, and
 * onResume also makes it the banner's edit listener; onClick tells these apart by view id.
 */
public class SettingsFragment extends BaseFragment implements OnClickListener {
	
	/**
	 * Labels show the stored values; the name and age labels swap places with their inputs through
	 * ViewAnimator while a value is being edited.
	 */
	private TextView nameLabel,ageLabel,emailLabel,phoneNumberLabel,dataUsageLabel,countryLabel;
	/**
	 * Built once in onViewCreated and passed with every profile image URL, both in populateViews
	 * and in showPictureDialog.
	 */
	private c_2 displayImageOptions;
	/**
	 * These inputs are GONE while not editing; their visibility is the only thing saveEditedFields
	 * and onClick check to know whether an edit is open.
	 */
	private EditText nameInput,ageInput;
	/**
	 * Request body shared between the dialogs and the request methods: each handler puts a new
	 * LinkedHashMap here and then calls the method that posts this field, so the map must be
	 * filled before that call. The LinkedHashMap keeps the keys in insertion order.
	 */
	private Map<String, String> params;
	private ImageView userImage;
	/**
	 * Created in onCreateView; updateReferral replaces it with a new instance built from the
	 * current activity.
	 */
	private AppPrefs loginStore;
	/**
	 * Host activity, cached in onCreateView and used for the progress dialog, the banner and ready
	 * state.
	 */
	private MainFragmentActivity activity;
	/**
	 * Set to true whenever a camera or gallery result comes back with RESULT_OK.
	 */
	private boolean profilePictureChanged;

	/**
	 * Clears the host's progress dialog; the null check covers a fragment already detached from
	 * its activity.
	 */
	@Override
	public void cleanUp() {
		
		if (getActivity()!=null)
			((MainFragmentActivity) getActivity()).dismissProgressDialog();
		
	}
	
	
	/**
	 * Both request codes end the same way: the chosen image file is read as a Bitmap through
	 * MediaStore and handed to uploadProfilePicture. Any exception while loading is printed, and
	 * no upload starts.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// 10: camera capture, 11: gallery pick
		if(requestCode==10)
		{
			if(resultCode==Activity.RESULT_OK){
				
				profilePictureChanged = true;
				// The camera was told to write to this same store path in showPhotoSourceDialog,
				// so reading it back here finds the captured photo.
				String fileName = loginStore.getCameraImagePath();
				try {
					
					Uri myUri = Uri.fromFile(new File(fileName));
					Bitmap mBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), myUri);
					uploadProfilePicture(mBitmap);
					
				} catch (Exception e) {
					
					e.printStackTrace();
					
				}

			} 
			else if (resultCode == Activity.RESULT_CANCELED) {
				// Only a cancelled camera capture shows this toast; a cancelled gallery pick
				// returns silently.
				Toast.makeText(getActivity(), getString(R.string.something_wrong_msg), Toast.LENGTH_LONG).show();
			}
		}
		else if(requestCode==11)
		{
			// A gallery result without data carries no Uri to look up, so it is ignored.
			if (resultCode == Activity.RESULT_OK && data!=null) 
			{
				profilePictureChanged = true;
				Uri selectedImage = data.getData();
				// The projection asks only for the DATA column, which holds the picked image's
				// file path.
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				Cursor cursor = getActivity().getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				// The picked Uri points at one image, so the first row holds its path.
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				// The path is then handled exactly like the camera file: wrapped in a file Uri and
				// decoded to a Bitmap.
				String picturePath = cursor.getString(columnIndex);
				cursor.close();
				try {
					
					Uri myUri = Uri.fromFile(new File(picturePath));
					Bitmap mBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), myUri);
					uploadProfilePicture(mBitmap);
					
				} 
				catch (Exception e) 
				{
					
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Shows the progress dialog, uploads the bitmap and routes on the parsed status. "2" opens the
	 * session-expired dialog, "0" shows the stored message, and any other value repopulates the
	 * views so the profile image is loaded again from the stored URL.
	 */
	private void uploadProfilePicture(Bitmap bm) {
		
		activity.showProgressDialog();
		
		ApiClient.getInstance(getActivity()).uploadImage(bm, new ResponseCallback() {
			
			@Override
			public void onResponse(String response) {
				
			if (response != null) {
				
				ResponseParser parser = new ResponseParser();
				
				if(getActivity()!=null){
					
					// parseStatus fills parser.status, which the branches below compare as a
					// string.
					parser.parseStatus(response, getActivity());
					
					if(parser.status.equals("2")){
						
						DialogUtils.showSessionExpiredDialog(getActivity());
						
					}else if(parser.status.equals("0")){
						
						DialogUtils.showMessageDialog(getActivity(),loginStore.getMessage(), false);
						
					}
					else {
						
						populateViews();
						
					}
					
				}
				
			} else {
				
				try {
					
					// A null response means no reply arrived; the try guards against the dialog
					// call failing, for example when the fragment is no longer attached.
					DialogUtils.showMessageDialog(getActivity(), "Upload was unsuccessful. Please try again.", true);
					
				} catch (Exception e1) {
					
					e1.printStackTrace();
				
				}
				
			}
				
				// Reached from both the null and the non-null branch, so the spinner opened at the
				// start is cleared once the reply is handled.
				activity.dismissProgressDialog();
				
				
			}
		});	
	}


	/**
	 * Posts the params filled by submitAge to the update-profile endpoint; the age argument is
	 * only used to update the store after a successful reply.
	 */
	private void updateAge(final String age) {
		
		ApiClient.getInstance(getActivity()).post(loginStore.getBaseUrl() + loginStore.getUpdateProfileUrl(), params, new ResponseCallback() {
			
			@Override
			public void onResponse(String response) {
				
				
				if (response == null) {
					
					try {
					
						DialogUtils.showNoInternetDialog(getActivity());
					
					} catch (Exception e) {
						
						e.printStackTrace();
					
					}
					
				} else {
					
					// Starts from an empty object, so a reply that fails to parse gives an empty
					// status and message through optString and falls into the toast branch.
					JSONObject jobj = new JSONObject();
					try {
					
						jobj = new JSONObject(response);
					
					} catch (JSONException e) {
						
						e.printStackTrace();
					
					}
					
					String status = jobj.optString("status");
					loginStore.setMessage(jobj.optString("message"));
					
					// Status "1" stores the new age and refreshes the views. The next if is
					// separate, so a success also reaches its else and toasts the message.
					// Example: "1" leads to store, repopulate, then toast, while "2" leads only to
					// the session dialog.
					if (status.equals("1")) {
						
						loginStore.setAge(age);
						populateViews();
						
						} 
					if(status.equals("2")){
						
						DialogUtils.showSessionExpiredDialog(getActivity());
						
					}
					else {
						
						if (getActivity() != null) 
						{
						
							Toast.makeText(getActivity(), loginStore.getMessage(), Toast.LENGTH_LONG).show();
						
						}
					}
					
				}
				
			}
		});
	}


	/**
	 * Same flow as updateAge, for the name: posts the params filled by submitName and stores the
	 * name only when the status is "1".
	 */
	private void updateName(final String name) {
		
		ApiClient.getInstance(getActivity()).post(loginStore.getBaseUrl() + loginStore.getUpdateProfileUrl(),params, new ResponseCallback() {
			
			@Override
			public void onResponse(String response) {
				
				if (response == null) {
					
					try {
						
						DialogUtils.showNoInternetDialog(getActivity());
						
					} catch (Exception e) {
						
						
						e.printStackTrace();
					
					}
					
				} else {
					
					// An empty object makes an unparsable reply yield an empty status and message
					// rather than an exception.
					JSONObject jobj = new JSONObject();
					try {
						
						jobj = new JSONObject(response);
						
					} catch (JSONException e) {
						
						e.printStackTrace();
						
					}
					
					String status = jobj.optString("status");
					loginStore.setMessage(jobj.optString("message"));
					
					// Success updates the stored name and views; because the check below is a
					// separate if, the message toast is shown afterwards as well.
					if (status.equals("1")) {
						
						loginStore.setUserName(name);
						populateViews();
						
						} 
					
					if(status.equals("2")){
						
						DialogUtils.showSessionExpiredDialog(getActivity());
						
					}
					else {
						
						if (getActivity() != null) 
							{
							
								Toast.makeText(getActivity(),loginStore.getMessage(), Toast.LENGTH_LONG)
										.show();
							
							}
					}
					
				}
				
				
			}
		});

	}


	/**
	 * Handles each open input independently, so both can be sent in one call. Each is submitted,
	 * switched back to its label and the drawer refreshed right away; the label keeps the old
	 * value until a successful reply runs populateViews.
	 */
	private void saveEditedFields() {
		
		if(ageInput.getVisibility()==View.VISIBLE){
			
			submitAge();
		    ViewAnimator.switchViews(ageInput, ageLabel);
		    DrawerRefresher.refresh(getActivity());
		    
		}
		
		if(nameInput.getVisibility()==View.VISIBLE){
			
			submitName();
		    ViewAnimator.switchViews(nameInput, nameLabel);
		    DrawerRefresher.refresh(getActivity());
		    
		}
		
	}


	/**
	 * Sends the age only when it differs from the stored one. The empty check uses the untrimmed
	 * text, so input made only of spaces passes it and is compared as an empty string.
	 */
	private void submitAge() {
		
		if (ageInput.getText().toString().equals("")) 
		{
			
			Toast.makeText(getActivity(), getString(R.string.fields_compulsary_msg), Toast.LENGTH_LONG).show();
			
		} 
		else {
			
			String ageValue = ageInput.getText().toString().trim();
			
			// Example: stored "25" and input " 25 " trims to "25", so no request is made; input
			// "26" fills params and posts.
			if(!loginStore.getAge().equals(ageValue)){
				
				params = new LinkedHashMap<String, String>();
				params.put("userId", loginStore.getUserId());
				params.put("token", loginStore.getToken());
				params.put("auth_token",loginStore.getAuthToken());
				params.put("age", ageValue);
				updateAge(ageValue);
				
			}
			
		}
        
	}
	
	
	/**
	 * Shows progress, posts the params filled by showPaypalDialog and parses the reply with
	 * parsePaypal. "2" opens the session dialog; any other status shows the stored message in an
	 * info dialog whose first button only dismisses it.
	 */
	private void updatePaypalSettings(final String paypalEmail) {
		
		activity.showProgressDialog();
		
		ApiClient.getInstance(getActivity()).post(loginStore.getBaseUrl() + loginStore.getPaypalUrl(), params, new ResponseCallback() {
			
			@Override
			public void onResponse(String response) {
				
				if (response == null) {
					
					try {
						
						DialogUtils.showNoInternetDialog(getActivity());
						
					} catch (Exception e) {
						
						e.printStackTrace();
						
					}
					
				} else {
					
					ResponseParser parser = new ResponseParser();
					parser.parsePaypal(response, getActivity());
					
					if(parser.status.equals("2")){
						
						DialogUtils.showSessionExpiredDialog(getActivity());
						
					}else {
						
						// showInfoDialogWithResult returns a list: index 0 is the Dialog, 1 the first
						// button, 2 the second.
						ArrayList withDialog = DialogUtils.showInfoDialogWithResult(getActivity(), loginStore.getMessage());
						// Index 0 is the dialog itself, so the button listener below can close it.
						final Dialog dialog = (Dialog) withDialog.get(0);
						final Button button = (Button) withDialog.get(1);

						button.setOnClickListener(new OnClickListener() 
						{
							@Override
							public void onClick(View v) 
							{
								dialog.dismiss();
							}
						});

						// Only status "1" saves the submitted email locally; the info dialog above
						// appears for every status other than "2".
						if(parser.status.equals("1"))
							loginStore.setPaypalEmail(paypalEmail);
						
					}
					
					
				}
				
				// Runs for null and non-null replies alike, ending the spinner shown at the start.
				activity.dismissProgressDialog();
				
			}
		});
		
		
	}


	/**
	 * Mirror of submitAge for the name: empty input is rejected with a toast, and a trimmed value
	 * equal to the stored name sends nothing.
	 */
	private void submitName() {
		
		if (nameInput.getText().toString().equals("")) 
		{
			Toast.makeText(getActivity(), getString(R.string.fields_compulsary_msg), Toast.LENGTH_LONG).show();
			
		} else {
			
			String nameValue =nameInput.getText().toString().trim();
			
			if(!loginStore.getUserName().equals(nameValue)){
				
			// The map is rebuilt for each send, so values from an earlier request are not carried
			// over.
			params = new LinkedHashMap<String, String>();
			params.put("userId", loginStore.getUserId());
			params.put("token", loginStore.getToken());
			params.put("auth_token", loginStore.getAuthToken());
			params.put("userName", nameValue);
			
			updateName(nameValue);
			
				
			}}
	    
			
	}


	/**
	 * Builds the referral dialog from the generic custom_alert layout. The "dialogs" container is
	 * emptied and filled with a row holding a label, the user's code and a share icon, followed by
	 * an add-referrer button whose state depends on isReferrerAdded.
	 */
	private void showReferralDialog() {
	
		final CustomDialog dialog=new CustomDialog(getActivity(),LinearLayout.LayoutParams.WRAP_CONTENT,R.color.white,false);
		
		View alertView = getActivity().getLayoutInflater().inflate(R.layout.custom_alert, null);
		LinearLayout content = (LinearLayout) dialog.findViewById(R.id.content_frame);
		content.addView(alertView);
		
		dialog.setCancelable(true);
		dialog.setTitle(getString(R.string.referral_details));
		LinearLayout dialogscontainer=((LinearLayout)dialog.findViewById(R.id.dialogs));
		dialogscontainer.removeAllViews();
		
		Button cancel = (Button) dialog.findViewById(R.id.btCancel);
		// The spaces around the text widen the button, and setEms fixes its width to five ems.
		cancel.setText("   "+getString(R.string.close)+"   ");
		cancel.setEms(5);
		
		((Button)dialog.findViewById(R.id.btChange)).setVisibility(View.GONE);
		
		LinearLayout container=new LinearLayout(getActivity());
		container.setGravity(Gravity.CENTER);
		container.setOrientation(LinearLayout.HORIZONTAL);
		
		TextView labelTV=new TextView(getActivity());
		labelTV.setText(getString(R.string.referral_code));
		labelTV.setTextColor(Color.BLACK);
		labelTV.setTextSize(TypedValue.COMPLEX_UNIT_SP,getResources().getDimension(R.dimen.abc_action_bar_default_padding_material));
		
		// Both sizes are pixel values from dimension resources, reused below for padding and
		// margins.
		int dp=(int) getResources().getDimension(R.dimen.abc_action_bar_subtitle_bottom_margin_material);
		int dp1=(int) getResources().getDimension(R.dimen.abc_action_bar_default_padding_material);
		
		TextView valueTV=new TextView(getActivity());
		valueTV.setText(loginStore.getReferralCode());
		valueTV.setPadding(dp1, dp, dp1, dp);
		valueTV.setTextColor(Color.BLACK);
		valueTV.setBackgroundResource(android.R.drawable.editbox_background_normal);
		valueTV.setTextSize(TypedValue.COMPLEX_UNIT_SP,getResources().getDimension(R.dimen.abc_action_bar_default_padding_material));
		
		ImageView shareIV=new ImageView(getActivity());
		shareIV.setImageResource(R.drawable.share);
		shareIV.setAdjustViewBounds(true);
		shareIV.setPadding(dp, dp, dp, dp);
		shareIV.setBackgroundResource(R.drawable.selector_transparent_grey);
		shareIV.setOnClickListener(this);
		
		LinearLayout.LayoutParams shareParams=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		shareParams.setMargins(dp, 0, 0, 0);
		
		container.addView(labelTV,new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		container.addView(valueTV,new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		container.addView(shareIV,shareParams);
		
		TextView addReferrer=new TextView(getActivity());
		// Given an id so the shared listener below can tell it apart from the close button.
		addReferrer.setId(R.id.referrerTV);
		addReferrer.setText(R.string.add_referer);
		addReferrer.setTextColor(Color.WHITE);
		addReferrer.setTextSize(TypedValue.COMPLEX_UNIT_SP,getResources().getDimension(R.dimen.abc_action_bar_default_padding_material));
		addReferrer.setBackgroundResource(R.drawable.setting_bg);
		addReferrer.setEms(7);
		addReferrer.setGravity(Gravity.CENTER);
		addReferrer.setPadding(dp, dp, dp, dp);
		
		
		LinearLayout.LayoutParams addReferrerParams=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		addReferrerParams.setMargins(0,dp1,0,0);
		addReferrerParams.gravity=Gravity.CENTER_HORIZONTAL;
		
		dialogscontainer.addView(container,new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT) );
		dialogscontainer.addView(addReferrer,addReferrerParams);
		
		dialog.show();
		
		// A single listener serves both controls: close only dismisses, while add-referrer opens
		// the entry dialog and then dismisses this one.
		OnClickListener onClickListeners=new OnClickListener(){

			@Override
			public void onClick(View view) {
				
				switch(view.getId()){
					
				case R.id.btCancel:
					
					dialog.dismiss();
					
					break;
					
				case R.id.referrerTV:
					
					showAddReferrerDialog();
					dialog.dismiss();
					
					break;
					
				}
				
			}
			
		};
		
		cancel.setOnClickListener(onClickListeners);
		
		// Once a referrer is recorded, the button shows the added text on a dark grey background
		// and gets no listener, so tapping it does nothing.
		if (loginStore.isReferrerAdded()) {
			addReferrer.setText(getString(R.string.referer_added));
			addReferrer.setBackgroundColor(Color.DKGRAY);
		}
		else{
			addReferrer.setOnClickListener(onClickListeners);
		}
	
	}
	
	
	/**
	 * Reuses the custom_alert password layout: the second field is hidden and the first is
	 * relabeled for the referrer code. A non-empty code is put into params and sent through
	 * updateReferral.
	 */
	private void showAddReferrerDialog() 
	{
		final CustomDialog dialog = new CustomDialog(getActivity(), LinearLayout.LayoutParams.WRAP_CONTENT,R.color.white, false);
		View alertView = getActivity().getLayoutInflater().inflate(R.layout.custom_alert, null);
		LinearLayout content = (LinearLayout) dialog.findViewById(R.id.content_frame);
		content.addView(alertView);
		dialog.setTitle(getString(R.string.add_referer));
		((TextView) dialog.findViewById(R.id.tvnewpass)).setVisibility(View.GONE);
		((EditText) dialog.findViewById(R.id.etnewPass)).setVisibility(View.GONE);
		((TextView) dialog.findViewById(R.id.tvoldpass)).setText(getString(R.string.enter_referer_code));
		final EditText referrerInput = (EditText) dialog.findViewById(R.id.etoldPass);
		// The phone input type brings up a numeric keypad for the code.
		referrerInput.setInputType(InputType.TYPE_CLASS_PHONE);
		// Cleared each time so the field never shows text from an earlier dialog.
		referrerInput.setText("");
		final Button addButton = (Button) dialog.findViewById(R.id.btChange);
		addButton.setText(getString(R.string.add));
		Button cancelButton = (Button) dialog.findViewById(R.id.btCancel);
		addButton.setOnClickListener(new OnClickListener() 
		{

			@Override
			public void onClick(View v) 
			{
				if (referrerInput.getText().toString().equals("")) 
				{
					Toast.makeText(getActivity(),
							getString(R.string.fields_compulsary_msg),
							Toast.LENGTH_LONG).show();
				} 
				else 
				{
					// The button is disabled as soon as a code is sent.
					addButton.setEnabled(false);
					params = new LinkedHashMap<String, String>();
					params.put("userId", loginStore.getUserId());
					params.put("token", loginStore.getToken());
					params.put("auth_token", loginStore.getAuthToken());
					params.put("referral", referrerInput.getText()
							.toString());
					updateReferral();
					dialog.dismiss();
					
				}
			}
		});
		cancelButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});

		dialog.show();
	}
	
	
	/**
	 * Builds the payout dialog from the password_change layout, with the email prefilled from the
	 * store. The password field shows only in secure mode; pressing submit fills params and calls
	 * updatePaypalSettings.
	 */
	private void showPaypalDialog() 
	{
		final CustomDialog dialog = new CustomDialog(getActivity(), LinearLayout.LayoutParams.WRAP_CONTENT,R.color.white, false);
		View alertView = getActivity().getLayoutInflater().inflate(R.layout.password_change, null);
		LinearLayout content = (LinearLayout) dialog.findViewById(R.id.content_frame);
		content.addView(alertView);
		dialog.setTitle(getString(R.string.paypal_details));
		final EditText emailInput = (EditText) dialog.findViewById(R.id.etoldPass);
		final EditText passwordInput=(EditText) dialog.findViewById(R.id.etnewPass);
		final TextView passwordLabel=(TextView) dialog.findViewById(R.id.tvnewpass);
		
		((TextView) dialog.findViewById(R.id.tvoldpass)).setText(getString(R.string.paypal_email));
		emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		// Set to empty so that, when secure mode is off and the field is hidden, the "password"
		// value sent below is an empty string.
		passwordInput.setText("");
		emailInput.setText(loginStore.getPaypalEmail());
		passwordLabel.setText(getString(R.string.mojo_password));
		final Button update = (Button) dialog.findViewById(R.id.btChange);
		final Button cancel = (Button) dialog.findViewById(R.id.btCancel);
		
		update.setText(getString(R.string.submit));
		
		if(!loginStore.isSecureModeEnabled()){
			
			passwordLabel.setVisibility(View.GONE);
			passwordInput.setVisibility(View.GONE);
			
		}
		
		update.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{

				// No field is checked for emptiness here; whatever the inputs hold is sent.
				params = new LinkedHashMap<String, String>();
				params.put("userId", loginStore.getUserId());
				params.put("token", loginStore.getToken());
				params.put("auth_token", loginStore.getAuthToken());
				params.put("paypalEmail", emailInput.getText().toString());
				params.put("password", passwordInput.getText().toString());
				
				// Passed on separately so the callback can store it only after a status "1" reply.
				String paypalEmail = emailInput.getText().toString();
				
				updatePaypalSettings(paypalEmail);
				
				dialog.dismiss();
			}
		});
		cancel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});

		dialog.show();
	}
	
	
	/**
	 * The old-password field and the forgot-password link show only when the store says a password
	 * is set. Update requires a non-empty new password, which is sent under both "password" and
	 * "newPass", with the old one under "oPass". While the old field is hidden, "oPass" is sent as
	 * an empty string.
	 */
	private void showChangePasswordDialog() 
	{
		final CustomDialog dialog = new CustomDialog(getActivity(), LinearLayout.LayoutParams.WRAP_CONTENT,R.color.white, false);
		View alertView = getActivity().getLayoutInflater().inflate(R.layout.custom_alert, null);
		LinearLayout content = (LinearLayout) dialog.findViewById(R.id.content_frame);
		content.addView(alertView);
		dialog.setTitle(getString(R.string.change_password));
		final EditText oldPass = (EditText) dialog.findViewById(R.id.etoldPass);
		final EditText newPass=(EditText) dialog.findViewById(R.id.etnewPass);
		Button update = (Button) dialog.findViewById(R.id.btChange);
		Button cancel = (Button) dialog.findViewById(R.id.btCancel);
		TextView forgotPwd=(TextView) dialog.findViewById(R.id.tvForgotPwd);
		
		if(loginStore.isPasswordSet()){
			
			((TextView) dialog.findViewById(R.id.tvoldpass)).setVisibility(View.VISIBLE);
	    	 oldPass.setVisibility(View.VISIBLE);
			forgotPwd.setVisibility(View.VISIBLE);
			
		}else{
			
			((TextView) dialog.findViewById(R.id.tvoldpass)).setVisibility(View.GONE);
	    	 oldPass.setVisibility(View.GONE);
			forgotPwd.setVisibility(View.GONE);
	     
		}
		
		
		// Forgot-password closes this dialog and asks for confirmation; only the yes button starts
		// a reset request.
		forgotPwd.setOnClickListener(new OnClickListener() {
		
			

			@Override
			public void onClick(View v) {
				
				dialog.dismiss();
				
				
				ArrayList withDialog = DialogUtils.showInfoDialogWithResult(getActivity(),	getString(R.string.reset_password));
				final Button yes=(Button) withDialog.get(1);
				final Button no=(Button) withDialog.get(2);
				 // This local dialog is the confirmation dialog and shadows the password dialog of
				 // the outer method.
				 final Dialog dialog=(Dialog) withDialog.get(0);
				 no.setVisibility(View.VISIBLE);
				 no.setText(getString(R.string.cancel));
				 
				
				yes.setOnClickListener(new OnClickListener() {
					

					@Override
					public void onClick(View v) {
						
						dialog.dismiss();
						
			    		// The email comes straight from the "Login" shared preferences file,
			    		// defaulting to an empty string. Unlike the other requests, this map
			    		// carries no userId.
			    		String email = getActivity().getSharedPreferences("Login", Context.MODE_PRIVATE).getString("email", "");
			    		params = new LinkedHashMap<String, String>();
						params.put("token", loginStore.getToken());
						params.put("auth_token", loginStore.getAuthToken());
						params.put("email", email);
				        
						requestPasswordReset();
						
					}
				});
				
				no.setOnClickListener(new OnClickListener() {
					

					@Override
					public void onClick(View v) {
						
						dialog.dismiss();
					}
				});
				
				
			}
		});
		
		
		update.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				
				// Sending is blocked while the new password is empty; the old one, when asked
				// for, is checked by the server.
				if (newPass.getText().toString().equals("")){
					
					 Toast.makeText(getActivity(),getString(R.string.fields_compulsary_msg),Toast.LENGTH_LONG).show();
					
				}else{

				params = new LinkedHashMap<String, String>();
				params.put("userId", loginStore.getUserId());
				params.put("token", loginStore.getToken());
				params.put("auth_token", loginStore.getAuthToken());
				params.put("password", newPass.getText().toString());
				params.put("oPass", oldPass.getText().toString());
				params.put("newPass", newPass.getText().toString());
				changePassword();
				dialog.dismiss();
			}}
		});
		cancel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		
		dialog.show();

	}


	/**
	 * Shows the current profile image large with Cancel and Change; Change closes this dialog and
	 * opens the photo-source chooser.
	 */
	private void showPictureDialog() 
	{
		final CustomDialog dialog = new CustomDialog(getActivity(), LinearLayout.LayoutParams.WRAP_CONTENT,R.color.white, false);
		View alertView = getActivity().getLayoutInflater().inflate(R.layout.custom_alert, null);
		LinearLayout content = (LinearLayout) dialog.findViewById(R.id.content_frame);
		content.addView(alertView);
		dialog.setCancelable(true);
		dialog.setTitle(getString(R.string.display_image));
		LinearLayout dialogscontainer=((LinearLayout)dialog.findViewById(R.id.dialogs));
		// Hiding the container leaves only the image and the two buttons visible.
		dialogscontainer.setVisibility(View.GONE);
		ImageView ivDP = (ImageView) dialog.findViewById(R.id.userDPIV);
		Button cancel = (Button) dialog.findViewById(R.id.btCancel);
		cancel.setText("   "+getString(R.string.cancel)+"   ");
		cancel.setEms(5);
		Button change = (Button) dialog.findViewById(R.id.btChange);
		change.setText("   "+getString(R.string.change)+"   ");
		change.setEms(5);
		ivDP.setVisibility(View.VISIBLE);
		d_2.a().a(loginStore.getProfileImageUrl(),ivDP, displayImageOptions);
		dialog.show();
		OnClickListener onClickListeners=new OnClickListener(){

			@Override
			public void onClick(View view) {
				
				switch(view.getId()){
				
				case R.id.btChange:
					
					dialog.dismiss();
					showPhotoSourceDialog();
					
					break;
					
				case R.id.btCancel:
					
					dialog.dismiss();
					
					break;

				}
				
			}
			
		};
		
		cancel.setOnClickListener(onClickListeners);
		change.setOnClickListener(onClickListeners);

	}
	
	
	
	/**
	 * Hides every field and both standard buttons of the reused layout and reveals the camera and
	 * gallery buttons. Request codes 10 and 11 here must match the ones checked in
	 * onActivityResult.
	 */
	private void showPhotoSourceDialog() {

		final CustomDialog dialog = new CustomDialog(getActivity(),LinearLayout.LayoutParams.WRAP_CONTENT, R.color.white, false);
		View alertView = getActivity().getLayoutInflater().inflate(R.layout.custom_alert, null);
		LinearLayout content = (LinearLayout) dialog.findViewById(R.id.content_frame);
		content.addView(alertView);
		dialog.setTitle(getString(R.string.update_picture));
		((EditText) dialog.findViewById(R.id.etoldPass)).setVisibility(View.GONE);
		((EditText) dialog.findViewById(R.id.etnewPass)).setVisibility(View.GONE);
		((TextView) dialog.findViewById(R.id.tvoldpass)).setVisibility(View.GONE);
		((TextView) dialog.findViewById(R.id.tvnewpass)).setVisibility(View.GONE);
		((Button) dialog.findViewById(R.id.btChange)).setVisibility(View.GONE);
		((Button) dialog.findViewById(R.id.btCancel)).setVisibility(View.GONE);
		dialog.show();
		final Button camera=(Button) dialog.findViewById(R.id.btCam);
		final Button gallery=(Button) dialog.findViewById(R.id.btGal);
		camera.setVisibility(View.VISIBLE);
		gallery.setVisibility(View.VISIBLE);
		
		camera.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v)
			{
				String fileName = loginStore.getCameraImagePath();
				// EXTRA_OUTPUT makes the camera write to the same stored path that
				// onActivityResult later reads.
				Uri myUri = Uri.fromFile(new File(fileName));
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, myUri);
				startActivityForResult(cameraIntent, 10);
				dialog.dismiss();
		}});
		
   gallery.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v)
			{
				// ACTION_PICK on the external images collection returns a content Uri, which
				// onActivityResult resolves to a file path.
				Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, 11);
				dialog.dismiss();
		}});
		
   dialog.show();

		
	}

	
	/**
	 * The confirmation text depends on whether secure mode is currently on. OK hands over to
	 * showSecurePasswordDialog, which handles both turning the mode on and turning it off.
	 */
	private void showSecureModeDialog() 
	{
		String title=null;
		if(loginStore.isSecureModeEnabled()){
			title=getString(R.string.stop_secure_mode);
		}else{
			title=getString(R.string.start_secure_mode);
		}
		
		ArrayList withDialog = DialogUtils.showInfoDialogWithResult(getActivity(),title);
		final Dialog dialog=(Dialog) withDialog.get(0);
		final Button ok=(Button) withDialog.get(1);
		final Button cancel=(Button) withDialog.get(2);
		ok.setVisibility(View.VISIBLE);
		cancel.setVisibility(View.VISIBLE);
		((TextView)dialog.findViewById(R.id.dialogTitle)).setText(getString(R.string.secure_mode));
	    
		ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				dialog.dismiss();
				showSecurePasswordDialog();
				
			}
		});
		
		cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
				
		 
	}
	
	

/**
 * Prepares a password-entry dialog but does not show it yet; a confirmation dialog comes first.
 * Entry needs a non-empty password, which setSecurePassword posts.
 */
private void showSecurePasswordDialog() {

		final CustomDialog dialog = new CustomDialog(getActivity(),
				LinearLayout.LayoutParams.WRAP_CONTENT, R.color.white, false);
		View alertView = getActivity().getLayoutInflater().inflate(R.layout.custom_alert, null);
		LinearLayout content = (LinearLayout) dialog.findViewById(R.id.content_frame);
		content.addView(alertView);
		dialog.setTitle(getString(R.string.secure_application));
		((TextView) dialog.findViewById(R.id.tvoldpass)).setVisibility(View.GONE);
		 EditText oldPass= (EditText) dialog.findViewById(R.id.etoldPass);
		 oldPass.setVisibility(View.GONE);
		 final EditText newPass= (EditText) dialog.findViewById(R.id.etnewPass);
		 ((TextView) dialog.findViewById(R.id.tvnewpass)).setText(getString(R.string.enter_password));
		 
		final Button change = (Button) dialog.findViewById(R.id.btChange);
		Button cancel = (Button) dialog.findViewById(R.id.btCancel);
		change.setText(getString(R.string.set));
		change.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if(newPass.getText().toString().equals("")){
					
					if(getActivity() != null){
						Toast.makeText(getActivity(), getString(R.string.fields_compulsary_msg),Toast.LENGTH_LONG).show();
					}
					
				}else{
				
					params = new LinkedHashMap<String, String>();
					params.put("userId", loginStore.getUserId());
					params.put("token", loginStore.getToken());
					params.put("auth_token", loginStore.getAuthToken());
					params.put("password",newPass.getText().toString());
					setSecurePassword();
					dialog.dismiss();
				}
			}
		});

		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		// The confirmation text follows the current mode: the removal message when secure mode is
		// on, the set-password message otherwise.
		String message = null;
		 if(loginStore.isSecureModeEnabled()){
			message=getString(R.string.remove_password_msg) ;
		 }else {
			 message=getString(R.string.secure_password_msg);
		 }
			
		 
		ArrayList withDialog = DialogUtils.showInfoDialogWithResult(getActivity(),message);
		final Dialog confirmDialog = (Dialog) withDialog.get(0);
		final Button ok = (Button) withDialog.get(1);
		final Button no = (Button) withDialog.get(2);
		no.setVisibility(View.VISIBLE);
		no.setText(getString(R.string.cancel));
		ok.setText(getString(R.string.ok));
		ok.setOnClickListener(new OnClickListener() {
			

			@Override
			public void onClick(View v) {

				confirmDialog.dismiss();
				
				// With a password already set and secure mode off, an empty password is sent
				if(loginStore.isPasswordSet() && !loginStore.isSecureModeEnabled()){
					
				params = new LinkedHashMap<String, String>();
				params.put("userId", loginStore.getUserId());
				params.put("token", loginStore.getToken());
				params.put("auth_token", loginStore.getAuthToken());
				params.put("password","");
				setSecurePassword();}
				else{
					// Otherwise the prepared entry dialog opens. Example: with secure mode on, OK
					// skips the branch above, the entry dialog appears, and the typed password is
					// sent.
					dialog.show();
				}
			}
		});

		no.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
			}
		});
	}


	/**
	 * Reloads the profile: shows progress, posts the user's ids and tokens, and on a reply parses
	 * it with parseProfile before either opening the session dialog for "2" or repopulating the
	 * views.
	 */
	private void fetchProfile() {
		
		activity.showProgressDialog();
		
		// This local map shadows the params field, so the shared field stays as it is.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("userId", loginStore.getUserId());
		params.put("token", loginStore.getToken());
		params.put("auth_token", loginStore.getAuthToken());
		
		ApiClient.getInstance(getActivity()).post(loginStore.getBaseUrl() + loginStore.getProfileUrl(),params, new ResponseCallback() {
			
			@Override
			public void onResponse(String response) {

				if (response != null)
				{
					ResponseParser parser = new ResponseParser();
					
					if(getActivity()!=null){
						
						parser.parseProfile(response, getActivity());
						// The spinner is dismissed in this path only: a non-null reply while the
						// fragment is attached.
						activity.dismissProgressDialog();
						
						if(parser.status.equals("2")){
							
							DialogUtils.showSessionExpiredDialog(getActivity());
							
						}else {
							populateViews();
						}
					}
				}
				else {
					
					try
					{
						
						DialogUtils.showNoInternetDialog(getActivity());
					
					} catch (Exception e) {
					
						e.printStackTrace();
					
					}
				}
			}
		});
		
	}


	/**
	 * Posts the params filled by showAddReferrerDialog to the update-profile endpoint. The reply
	 * sets the stored message and the referrer-added flag, then either opens the session dialog
	 * for "2" or toasts the message.
	 */
	private void updateReferral() {
		
		ApiClient.getInstance(getActivity()).post(loginStore.getBaseUrl() + loginStore.getUpdateProfileUrl(), params, new ResponseCallback() {
			
			@Override
			public void onResponse(String response) {
				
				if (response != null) 
				{
					// The field is replaced by a new store bound to the current activity before
					// the reply is written into it.
					loginStore = new AppPrefs(getActivity());
					String status="";
					try
					{
						// getString throws when a key is missing, and the empty catch swallows it.
						// Example: a reply without "message" skips the flag and status lines, so
						// status stays "" and the toast shows the previous stored message.
						JSONObject jobj = new JSONObject(response);
						loginStore.setMessage(jobj.getString("message"));
						// The flag is true only when "referal_updated" is the string "1"; absent
						// or any other value stores false.
						loginStore.setReferrerAdded(jobj.optString("referal_updated").equals("1"));
						status=jobj.getString("status");
					}
					catch (Exception e)
					{
					}
					
					if(status.equals("2"))
					{
						DialogUtils.showSessionExpiredDialog(getActivity());
						
					}
					else if (getActivity() != null) 
						{
									Toast.makeText(getActivity(),loginStore.getMessage(), Toast.LENGTH_LONG).show();
						}
					
				}
				else {
					try {
						DialogUtils.showNoInternetDialog(getActivity());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}


	/**
	 * Posts the params filled by showChangePasswordDialog. parseStatus reads the reply, then "2"
	 * opens the session dialog and any other status toasts the stored message; nothing else
	 * changes locally.
	 */
	private void changePassword() {
		
		ApiClient.getInstance(getActivity()).post(loginStore.getBaseUrl() + loginStore.getChangePasswordUrl(),
				params, new ResponseCallback()
				{
					
					@Override
					public void onResponse(String response) {
						
						if (response == null) {
							
							try {
								
					      DialogUtils.showNoInternetDialog(getActivity());}
					
							catch (Exception e) {
								e.printStackTrace();
							}
						
						}else{
							
							final ResponseParser parser = new ResponseParser();
							
							if(getActivity()!=null){
								
								parser.parseStatus(response, getActivity());
								
								if(parser.status.equals("2")){
									
									DialogUtils.showSessionExpiredDialog(getActivity());
									
							  }else{
					  	
							if (getActivity() != null)
								{
									Toast.makeText(getActivity(), loginStore.getMessage(),
											Toast.LENGTH_LONG).show();
								}
							
							}
							
						}
					}
					}
				});
		
		
	}


	/**
	 * Posts the reset request built in the forgot-password flow. Any non-null reply is parsed by
	 * parsePasswordReset and followed by a toast of the stored message, with no session-expired
	 * check.
	 */
	private void requestPasswordReset() {
		
		ApiClient.getInstance(getActivity()).post(loginStore.getBaseUrl() + loginStore.getResetPasswordUrl(), params, new ResponseCallback() {
			

			@Override
			public void onResponse(String response) {
				
				final ResponseParser parser = new ResponseParser();
				if (response == null)
				{
					try 
					{
						DialogUtils.showNoInternetDialog(getActivity());
					} 
					
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
				else 
				{
					parser.parsePasswordReset(response, getActivity());
					if (getActivity() != null)
					{
				Toast.makeText(getActivity(), loginStore.getMessage(),Toast.LENGTH_LONG).show();
					}
					
			}
				
		}});
	}
	
	
	/**
	 * Shows progress and posts the params filled by showSecurePasswordDialog, where an empty
	 * password comes from the removal path. Any status except "2" toasts the message and then
	 * calls fetchProfile to reload the profile.
	 */
	private void setSecurePassword()
	{
		activity.showProgressDialog();
		
		ApiClient.getInstance(getActivity()).post(loginStore.getBaseUrl() + loginStore.getSecurePasswordUrl(), params, new ResponseCallback() {
			
			@Override
			public void onResponse(String response) {
				if (response != null) {
					
					// An empty starting object lets an unparsable reply fall through with an empty
					// status to the toast and reload branch.
					JSONObject jobj = new JSONObject();
					try {
						jobj = new JSONObject(response);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String status = jobj.optString("status");

					loginStore.setMessage(jobj.optString("message"));

					if(status.equals("2")){
						DialogUtils.showSessionExpiredDialog(getActivity());
					}
					else{
						
						if (getActivity() != null) 
						{
							Toast.makeText(getActivity(), loginStore.getMessage(),Toast.LENGTH_LONG).show();
						}
						
						fetchProfile();
					}
				} 
				else {
					try {
						DialogUtils.showNoInternetDialog(getActivity());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				activity.dismissProgressDialog();
				
			}
		});
	}
	
	
	/**
	 * Copies stored values into the screen. Name and age go into both label and input, so an input
	 * opened for editing already holds the current value.
	 */
	private void populateViews() 
	{
		nameLabel.setText(loginStore.getUserName());
		nameInput.setText(loginStore.getUserName());
		ageLabel.setText(loginStore.getAge());
	    ageInput.setText(loginStore.getAge());
	    dataUsageLabel.setText(loginStore.getDataUsage());
	    emailLabel.setText(loginStore.getEmail());
	    phoneNumberLabel.setText(loginStore.getPhoneNumber());
		d_2.a().a(loginStore.getProfileImageUrl(),userImage, displayImageOptions);
		// The stored code becomes the country part of a Locale and its name is shown in the
		// default locale. Example: "FR" with an English default shows "France"; an empty code
		// gives an empty name, so the code itself is written.
		String coutryName = new Locale("", loginStore.getCountryCode()).getDisplayCountry().trim();
		if(coutryName.equals("")) 
		{
			coutryName = loginStore.getCountryCode();
		}
		countryLabel.setText(coutryName);

	}


	/**
	 * Dispatches taps by view id to the matching dialog or edit action.
	 */
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		case R.id.passwordTR:
			showChangePasswordDialog();
			break;
			
		case R.id.userIV:
			
			showPictureDialog();
			
			break;
			
		case R.id.nameFL:
			
			// Opening one field first saves any field already open. Example: with the name open,
			// tapping the age row submits and closes the name, then shows the age input.
			if(nameInput.getVisibility()==View.GONE)
			{
				saveEditedFields();
				ViewAnimator.switchViews(nameLabel, nameInput);
			}
			else 
			{
				// Tapping a row whose input is already open just saves and closes it.
				saveEditedFields();
			}
			
		        
			break;
			
		case R.id.ageTR:
			
			if(ageInput.getVisibility()==View.GONE)
			{
				saveEditedFields();
				ViewAnimator.switchViews(ageLabel, ageInput);
			}
			else 
			{
				saveEditedFields();
			}
			
		        break;
		        
		case R.id.referrerTV:
			
			showReferralDialog();
			
			break;
			
			
		case R.id.secureModeTR:
			showSecureModeDialog();
			break;
			
		case R.id.paypalSettingTR:
			showPaypalDialog();
			break;

		}

		
	}

	
	/**
	 * Inflated without a parent. loginStore and activity are set here before any handler can run,
	 * and the cast requires the host to be a MainFragmentActivity.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		View view=inflater.inflate(R.layout.setting_fragment, null);
		loginStore = new AppPrefs(getActivity());
		activity = (MainFragmentActivity) getActivity();
		LinearLayout linear=(LinearLayout) view.findViewById(R.id.parentLL);
		// Bottom padding equal to the host's action bar height is added below the content.
		linear.setPadding(0, 0, 0,((MainFragmentActivity) getActivity()).getActionBarHeight());
		
		return view;
	}
	

	@Override
	public void onResume() 
	{
		super.onResume();
		// Each resume marks the activity ready, hides the offer views, makes this fragment the
		// edit icon's listener and shows the back button and edit menu.
		activity.isReady = true;
		activity.hideOfferViews();
		activity.bannerManager.setEditClickListener(this);
		activity.bannerManager.showBackButton();
		activity.bannerManager.showEditMenu();
		// Repopulated on every resume, so values stored while the screen was away appear when it
		// returns.
		populateViews();
    }

	
	/**
	 * Builds the image display options, binds every view populateViews writes, and makes this
	 * fragment the click listener for the editable rows. Both inputs share an Enter-key listener.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		
		super.onViewCreated(view, savedInstanceState);
		
		// The options are built once from R.drawable.profile, three true flags and a b_2 made from
		// 300, then reused for every profile image request.
		displayImageOptions = new c_2.a_2().a(R.drawable.profile).b(R.drawable.profile)
						.a(true).b(true).c(true).a(new b_2(300))
						.a();


		nameInput = (EditText) view.findViewById(R.id.nameET);
		ageInput = (EditText) view.findViewById(R.id.ageET);
		userImage=(ImageView) view.findViewById(R.id.userIV);
		nameLabel=(TextView) view.findViewById(R.id.nameTV);
		ageLabel=(TextView) view.findViewById(R.id.ageTV);
		emailLabel=(TextView) view.findViewById(R.id.emailTV);
		phoneNumberLabel=(TextView) view.findViewById(R.id.phoneNumTV);
		dataUsageLabel=(TextView) view.findViewById(R.id.dataUsageTV);
		countryLabel=(TextView) view.findViewById(R.id.countryTV);
		
		userImage.setOnClickListener(this);
		
		TableRow passwordTR=(TableRow) view.findViewById(R.id.passwordTR);
		// The password, name, age, referral, secure-mode and payout rows all route to this
		// fragment's onClick.
		passwordTR.setOnClickListener(this);
		
		FrameLayout nameFL=(FrameLayout) view.findViewById(R.id.nameFL);
		nameFL.setOnClickListener(this);
		
		TableRow ageTR=(TableRow) view.findViewById(R.id.ageTR);
		ageTR.setOnClickListener(this);
		
		TextView referralTV=(TextView) view.findViewById(R.id.referrerTV);
		referralTV.setOnClickListener(this);
		
		TableRow secureModeTR=(TableRow) view.findViewById(R.id.secureModeTR);
		secureModeTR.setOnClickListener(this);
		
		TableRow paypalSettingTR=(TableRow) view.findViewById(R.id.paypalSettingTR);
		paypalSettingTR.setOnClickListener(this);
		
		OnKeyListener onKeyListener=new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only ACTION_DOWN is handled, so one Enter press acts once: saveEditedFields sends
				// the open field and closes it. Returning true consumes the key, so the EditText
				// does not handle it further.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					SettingsFragment.this.saveEditedFields();
					return true;
				}
				return false;
			}
		};

		// Both inputs share one listener, so Enter in either one saves every open field.
		nameInput.setOnKeyListener( onKeyListener);
		ageInput.setOnKeyListener( onKeyListener);

	}


}
