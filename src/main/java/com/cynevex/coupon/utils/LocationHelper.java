/*
 * Works out the device's country when constructed, from the last known GPS or network fix geocoded
 * to an address. It falls back to the locale's country code when there is no fix or provider, or
 * when a call throws. Each outcome stores the country in AppPrefs and posts message 0 to
 * MainFragmentActivity's handler. locationHandled keeps resolveLocation from acting twice, and
 * when GPS has no fix the listener finishes the work later. The country, area and device fields
 * are static, so each new instance resets what every caller of the getters sees.
 */
package com.cynevex.coupon.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;

import com.cynevex.coupon.MainFragmentActivity;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationHelper {

	public boolean locationHandled;
	private Context context;
	private LocationManager locationManager;
	
	/**
	 * These fields are static and reset by each constructor, so values from an earlier instance
	 * are lost.
	 */
	private static String deviceId;
	private static String country;
	private static String adminArea, locality, addressLine;
	
	private static String fallbackNumber;
	private AppPrefs appPrefs;
	
	LocationListener locationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		@Override
		public void onProviderEnabled(String provider) {}
		@Override
		public void onProviderDisabled(String provider) {}
		@Override
		public void onLocationChanged(Location location) {
			resolveLocation(location);
		}
	};
	
	public LocationHelper(Context c) {
		
		this.context = c;

		deviceId = "";
		fallbackNumber = "9999999999";
		appPrefs = new AppPrefs(context);

		if ( deviceId == null || deviceId.length() == 0 ) {
			deviceId = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		
		country = "";
		// Defaults to the configuration locale's country code, for example "US" for an en_US
		// locale. This code is what gets stored when no fix is resolved.
		if ( country == "" || country.length() == 0 )
			country = c.getApplicationContext().getResources().getConfiguration().locale.getCountry();
		
		// find gps-locality
		adminArea = ""; locality = ""; addressLine = "";
		try {
			
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			boolean GPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			
			if ( !GPSEnabled && !networkEnabled ) {
				
				locationHandled = true;
				appPrefs.setCountry(country);
				Message.obtain(MainFragmentActivity.getHandler(), 0).sendToTarget();
			}
			else {
				Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				
				// The network fix is tried only when GPS has none. If both are null, the locale
				// country is reported at once and GPS updates are never requested.
				if(networkEnabled && location == null)
				{
					location  = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					
					if ( location == null && !locationHandled ) {
						
						locationHandled = true;
						appPrefs.setCountry(country);
						Message.obtain(MainFragmentActivity.getHandler(), 0).sendToTarget();
					}
					else if ( !locationHandled ) resolveLocation(location);
				}
				else {
					// No fix yet: the listener resolves the first one GPS reports.
					if ( location == null ) locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
					// resolveLocation returns at once for null, so when updates were just
					// requested, nothing is reported until the listener fires.
					resolveLocation(location);
				}
			}
		
		} catch (Exception e) {
			e.printStackTrace();
			// Any throw here, such as a SecurityException when location permission is missing,
			// still stores and reports the locale country.
			locationHandled = true;
			appPrefs.setCountry(country);
			Message.obtain(MainFragmentActivity.getHandler(), 0).sendToTarget();
		}			
	}
	
	private void resolveLocation(Location location) {
		
		if ( context == null ) return;
		if ( location == null || locationHandled ) return;
		
		// Set before geocoding so that later listener callbacks return early. GPS updates are then
		// removed, since no later fix is used.
		locationHandled = true;
		
		try {
			if(location.getProvider().equals(LocationManager.GPS_PROVIDER))
				locationManager.removeUpdates(locationListener);
		}
		catch (Exception e) {}
		
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
		List<Address> addressList;
		try {

			// one retry if the geocoder fails the first time
			try {
				addressList = geocoder.getFromLocation(
					location.getLatitude(), location.getLongitude(), 1);
			}
			catch (Exception e) {
				e.printStackTrace();
				// If this second attempt throws an IOException, it is caught below and the
				// defaults stay; any other exception propagates.
				addressList = geocoder.getFromLocation(
					location.getLatitude(), location.getLongitude(), 1);
			}
			
			if ( addressList.size() > 0 ) {
				locality = addressList.get(0).getLocality();
				adminArea = addressList.get(0).getAdminArea();
				country = addressList.get(0).getCountryCode();
				addressLine = addressList.get(0).getAddressLine(0);
				
				// The country code is replaced by the country name when one is given. A fix in
				// France therefore stores "France", while the fallback paths store a code such as
				// "FR".
				String locationCountry = addressList.get(0).getCountryName();
				if ( locationCountry != null && locationCountry.trim().length() > 0 )
					country = locationCountry;
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		appPrefs.setCountry(country);
		Message.obtain(MainFragmentActivity.getHandler(), 0).sendToTarget();
	}

	public String getCountry() {
		return country;
	}

	public String getAdminArea() {
		return adminArea;
	}

	public String getLocality() {
		return locality;
	}

	public String getDeviceId() {
		return deviceId;
	}
	
	public String getFallbackNumber(){
		return fallbackNumber;
	}
	
	public void stopLocationUpdates() {
		
		// Exceptions are ignored, including the NullPointerException raised when the constructor
		// failed before locationManager was set.
		try{ locationManager.removeUpdates(locationListener); } catch (Exception e) {}
	}
}
