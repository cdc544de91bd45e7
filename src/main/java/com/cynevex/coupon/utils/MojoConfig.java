/*
 * Copies ad and offer IDs and keys from string resources into the "MojoData" preferences each time
 * it is constructed. It also builds two URLs and stores a third in AppPrefs. Each setter writes
 * and commits one key at once. Each getter returns "" when its key is absent. Because the
 * constructor rewrites every value, the resource strings replace anything set through the setters
 * in an earlier instance.
 */
package com.cynevex.coupon.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.cynevex.coupon.R;

public class MojoConfig {

    private SharedPreferences prefs;
    /**
     * One editor serves every setter. Each put is committed right away rather than batched.
     */
    private SharedPreferences.Editor editor;

    public MojoConfig(Context context) {
        prefs = context.getSharedPreferences("MojoData", Context.MODE_PRIVATE);
        editor = prefs.edit();
        AppPrefs appPrefs = new AppPrefs(context);
        setSponsorAppId(context.getString(R.string.sponsor_appid));
        setSponsorSecurityToken(context.getString(R.string.sponsor_security_token));
        setAppId(context.getString(R.string.adcolony_appid));
        setZoneId(context.getString(R.string.adcolony_zoneid));
        setTokenAdsAppId(context.getString(R.string.tokenads_appid));
        setTokenAdsSecretKey(context.getString(R.string.tokenads_secret_key));
        setRadiumOneAppId(context.getString(R.string.radiumone_appid));
        String url = context.getString(R.string.everbadge_url);
        // Each "{sub_id}" placeholder is replaced. For example, with subId "abc" and clone number
        // "7" it becomes "abc-7". A URL without the placeholder is stored unchanged.
        url = url.replace("{sub_id}", appPrefs.getSubId() + "-" +
                context.getString(R.string.mojo_clone_number));
        appPrefs.setEverbadgeUrl(url);
        setAarkiPlacementId(context.getString(R.string.aarki_placementid));
        setAarkiSecretKey(context.getString(R.string.aarki_secretkey));
        setSupersonicAppId(context.getString(R.string.supersonic_appid));
        // These URLs go to AppPrefs, not to the MojoData file.
        appPrefs.setAdworksUrl(context.getString(R.string.adworks_url));
        appPrefs.setAdscendUrl(context.getString(R.string.adscendmedia_url));
        setPersonalHash(context.getString(R.string.personal_hashkey));
        setWoobiAppId(context.getString(R.string.woobi_appid));
        setNativexAppId(context.getString(R.string.nativex_appid));
    }

    public void setSponsorAppId(String id) {
        // commit is synchronous, so each setter blocks until its single key is written.
        editor.putString("SPONSOR_APP_ID", id).commit();
    }

    public void setSponsorSecurityToken(String token) {
        editor.putString("SPONSOR_SECURITY_TOKEN", token).commit();
    }

    public void setAppId(String id) {
        editor.putString("APP_ID", id).commit();
    }

    public void setZoneId(String zid) {
        editor.putString("ZONE_ID", zid).commit();
    }

    public void setTokenAdsAppId(String tokenAdsAppId) {
        editor.putString("TokenAdsAppId", tokenAdsAppId).commit();
    }

    public void setTokenAdsSecretKey(String tokenAdsSecretKey) {
        editor.putString("TokenAdsSecretKey", tokenAdsSecretKey).commit();
    }

    public void setRadiumOneAppId(String radiumOneAppId) {
        editor.putString("RadiumOneAppId", radiumOneAppId).commit();
    }

    public void setAarkiPlacementId(String placementId) {
        editor.putString("aarkiPlacementId", placementId).commit();
    }

    public void setAarkiSecretKey(String secretKey) {
        editor.putString("aarkiSecretKey", secretKey).commit();
    }

    public void setSupersonicAppId(String id) {
        editor.putString("supersonicAppId", id).commit();
    }

    public void setWoobiAppId(String id) {
        editor.putString("woobiAppId", id).commit();
    }

    public void setNativexAppId(String id) {
        editor.putString("nativexAppId", id).commit();
    }

    public void setPersonalHash(String hash) {
        editor.putString("personalHash", hash).commit();
    }

    public String getSponsorAppId() {
        // "" is returned both for a missing key and for one stored empty.
        return prefs.getString("SPONSOR_APP_ID", "");
    }

    public String getWoobiAppId() {
        return prefs.getString("woobiAppId", "");
    }

    public String getNativexAppId() {
        return prefs.getString("nativexAppId", "");
    }

    public String getPersonalHash() {
        return prefs.getString("personalHash", "");
    }

    public String getAarkiPlacementId() {
        return prefs.getString("aarkiPlacementId", "");
    }

    public String getAarkiSecretKey() {
        return prefs.getString("aarkiSecretKey", "");
    }
}
