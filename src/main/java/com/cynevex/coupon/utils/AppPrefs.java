/*
 * Wraps one SharedPreferences file. The private get and put helpers read strings with "" or a
 * given default and write with commit, so each setter saves to disk before it returns. The static
 * lists hold parsed server data shared between screens and vanish with the process, unlike the
 * preferences. The static baseUrl is refreshed by every constructor call, and the path getters
 * return constants meant to be appended to it, as ApiClient does with getBaseUrl plus
 * getUpdateProfileUrl.
 */
package com.cynevex.coupon.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.cynevex.coupon.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The app's stored state on the "MojoData" preferences, which LoginActivity clears before each
 * sign-in, and the lists the screens share while the process lives. ResponseParser fills most
 * values from the server's replies; where screens read one value under several names, those
 * names share one key.
 */
public class AppPrefs {

    /** Offer groups of the offer list, in list order. offerGroups is the same list. */
    public static ArrayList<OfferItem> offers = new ArrayList<OfferItem>();
    /**
     * The alias holds only while neither field is reassigned; code must clear and refill the list
     * rather than assign a new one, or the two names drift apart.
     */
    public static ArrayList<OfferItem> offerGroups = offers;
    /** Children of the offer groups by type id. offersByType is the same map. */
    public static LinkedHashMap<Integer, ArrayList<?>> offerDetails = new LinkedHashMap<Integer, ArrayList<?>>();
    /**
     * As with offerGroups, a single map under two names, so clearing it through either name
     * empties both.
     */
    public static LinkedHashMap<Integer, ArrayList<?>> offersByType = offerDetails;
    /**
     * Process-wide caches that start empty at each launch; nothing in this class saves them to
     * preferences.
     */
    public static ArrayList<CampaignData> campaignCache = new ArrayList<CampaignData>();
    public static ArrayList<PaymentItem> earningsList = new ArrayList<PaymentItem>();
    public static ArrayList<PaymentItem> rechargeList = new ArrayList<PaymentItem>();
    public static ArrayList<SocialOffer> socialOffers = new ArrayList<SocialOffer>();
    /** Gift cards: maps with "country", "name", "imgUrl" and "value" (ArrayList of PayoutOption). */
    public static ArrayList<LinkedHashMap<String, Object>> giftcardList = new ArrayList<LinkedHashMap<String, Object>>();
    public static ArrayList<LinkedHashMap<String, Object>> visibleGiftcards = new ArrayList<LinkedHashMap<String, Object>>();
    /**
     * These special campaign texts live only in memory, while the special campaign fields stored
     * below survive restarts.
     */
    public static String specialCampInstructions = "";
    public static String specialCampTerms = "";
    public static String specialCampPackage = "";

    /**
     * The backend address: the system property "coupon.baseUrl" when set, else the base_url
     * string resource. It ends with "/", and the paths below are relative to it.
     */
    private static String baseUrl;

    /**
     * Used only for the external files directory; the constructor reads its strings from the
     * context argument.
     */
    private Context context;
    /**
     * SharedPreferences keeps the file's contents in memory after the first load, so constructing
     * many AppPrefs does not reread the file each time.
     */
    private SharedPreferences prefs;

    public AppPrefs(Context context) {
        this.context = context;
        // Every AppPrefs opens the same file, so all instances see one another's writes.
        prefs = context.getSharedPreferences("MojoData", Context.MODE_PRIVATE);
        // Reassigned on every construction, with the system property taking precedence over the
        // resource; the static getHomeUrl returns null until some AppPrefs has been built.
        baseUrl = System.getProperty("coupon.baseUrl", context.getString(R.string.base_url));
    }

    /**
     * Returns defValue only when the key is absent; a stored "" stays "".
     */
    private String get(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    /**
     * Missing keys read as "", so callers can use equals on the result without a null check.
     */
    private String get(String key) {
        return prefs.getString(key, "");
    }

    private void put(String key, String value) {
        // commit writes synchronously and blocks the caller until the file is saved; its boolean
        // result is ignored.
        prefs.edit().putString(key, value).commit();
    }

    /**
     * Overload for flags; a key must always be read with the type it was written with, or
     * SharedPreferences throws ClassCastException.
     */
    private void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    /**
     * Static so that code without a Context can build URLs; it is only valid after an AppPrefs has
     * been constructed.
     */
    public static String getHomeUrl() { return baseUrl; }

    /**
     * Instance form of getHomeUrl, reading the same static value.
     */
    public String getBaseUrl() { return baseUrl; }

    // Request paths, relative to the base URL, one per request.
    public String getLoginEndpoint() { return "user/login"; }
    /**
     * No path starts with "/", because the base URL already ends with one and the two are joined
     * with nothing in between.
     */
    public String getRegisterEndpoint() { return "user/register"; }
    public String getProfilePath() { return "user/profile"; }
    /**
     * The same path as getProfilePath under a second name.
     */
    public String getProfileUrl() { return "user/profile"; }
    public String getUpdateProfileUrl() { return "user/update-profile"; }
    public String getPaypalUrl() { return "user/paypal"; }
    public String getChangePasswordUrl() { return "user/change-password"; }
    public String getResetPasswordUrl() { return "user/reset-password"; }
    public String getSecurePasswordUrl() { return "user/secure-password"; }
    public String getVersionCheckPath() { return "app/version-check"; }
    public String getCouponEndpoint() { return "coupon/redeem"; }
    public String getSectionsPath() { return "sections"; }
    public String getDealsPath() { return "deals"; }
    public String getReferralPath() { return "referral"; }
    public String getCampaignsEndpoint() { return "campaigns"; }
    public String getStartCampaignEndpoint() { return "campaigns/start"; }
    public String getUsageEndpoint() { return "campaigns/usage"; }
    public String getOfferListPath() { return "offers/list"; }
    public String getOfferClickPath() { return "offers/click"; }
    public String getEventPath() { return "offers/event"; }
    public String getStatusPath() { return "offers/status"; }
    public String getStartPath() { return "offers/start"; }
    public String getCampaignStartPath() { return "offers/campaign-start"; }
    public String getCompletePath() { return "offers/complete"; }
    public String getInProgressUrl() { return "offers/in-progress"; }
    public String getVerifyInstallUrl() { return "offers/verify-install"; }
    public String getRetryOfferUrl() { return "offers/retry"; }
    public String getClaimRetentionUrl() { return "offers/claim-retention"; }
    public String getReportMojoPath() { return "report/mojo"; }
    public String getReportRechargePath() { return "report/recharge"; }
    public String getPayoutOptionsPath() { return "payout/options"; }
    public String getPayoutPath() { return "payout"; }
    public String getOtpVerifyPath() { return "payout/otp-verify"; }
    public String getMrupeePath() { return "payout/mrupee"; }
    public String getDataPlansPath() { return "data/plans"; }
    public String getRedeemDataPath() { return "data/redeem"; }
    public String getOperatorsPath() { return "recharge/operators"; }
    public String getRechargeValuesPath() { return "recharge/values"; }
    public String getRechargePath() { return "recharge"; }
    public String getTasksPath() { return "social/tasks"; }
    public String getPostProfilePath() { return "social/profile"; }
    public String getShareSubmitPath() { return "social/share"; }
    public String getEarningsUrlPath() { return "history/earnings"; }
    public String getRechargeUrlPath() { return "history/recharges"; }
    public String getDataUrlPath() { return "history/data"; }

    /** Where the camera writes a new profile picture. */
    public String getCameraImagePath() {
        // The app-specific external directory needs no storage permission from API 19 on, and the
        // file is removed together with the app.
        return new File(context.getExternalFilesDir(null), "profile.jpg").getPath();
    }

    // Session
    public String getUserId() { return get("userId"); }
    public void setUserId(String userId) { put("userId", userId); }
    /** The sub id of offer URLs is the user id. */
    public String getSubId() { return getUserId(); }
    public String getLastUserId() { return get("lastUserId"); }
    public void setLastUserId(String userId) { put("lastUserId", userId); }
    public String getToken() { return get("token"); }
    public void setToken(String token) { put("token", token); }
    public String getAuthToken() { return get("authToken"); }
    /**
     * token and authToken are separate keys; uploadImage sends both, as the parts "token" and
     * "auth_token".
     */
    public void setAuthToken(String authToken) { put("authToken", authToken); }
    public String getLoginType() { return get("loginType"); }
    public void setLoginType(String loginType) { put("loginType", loginType); }
    public boolean requiresMobileVerification() { return prefs.getBoolean("requiresMobileVerification", false); }
    /**
     * Stored as a boolean, so it must be read and written only through these boolean methods; a
     * string read of it would throw ClassCastException.
     */
    public void setRequiresMobileVerification(boolean value) { put("requiresMobileVerification", value); }
    public void setStoredUserData(String data) { put("storedUserData", data); }
    public String getDigitsId() { return get("digitsId"); }
    public void setDigitsId(String id) { put("digitsId", id); }

    // The server's last message, read under four names.
    public String getMessage() { return get("message"); }
    public String getServerMessage() { return get("message"); }
    public String getErrorMessage() { return get("message"); }
    /**
     * Both setters write the same "message" key, so whichever runs last decides what all four
     * getters return.
     */
    public void setMessage(String message) { put("message", message); }
    public void setAuthMessage(String message) { put("message", message); }

    // Profile
    public String getEmail() { return get("email"); }
    public String getUserEmail() { return get("email"); }
    public void setEmail(String email) { put("email", email); }
    public void setAccountEmail(String email) { put("email", email); }
    public String getUserName() { return get("userName"); }
    public String getName() { return get("userName"); }
    public void setUserName(String name) { put("userName", name); }
    public String getPhoneNumber() { return get("phoneNumber"); }
    public void setPhoneNumber(String number) { put("phoneNumber", number); }
    public String getAge() { return get("age"); }
    public void setAge(String age) { put("age", age); }
    public String getDataUsage() { return get("dataUsage"); }
    public void setDataUsage(String usage) { put("dataUsage", usage); }
    public String getProfileImageUrl() { return get("profileImageUrl"); }
    public void setProfileImageUrl(String url) { put("profileImageUrl", url); }
    public String getCountryCode() { return get("countryCode"); }
    public void setCountryCode(String code) { put("countryCode", code); }
    /** The country found on the device, sent at sign-in. */
    public String getAdditionalCountry() { return get("country"); }
    /**
     * Writes "country", the key getAdditionalCountry reads; getCountryCode uses a separate key.
     */
    public void setCountry(String country) { put("country", country); }
    public String getReferralCode() { return get("referralCode"); }
    public void setReferralCode(String code) { put("referralCode", code); }
    /**
     * Boolean flags default to false, so a flag that was never set reads as off.
     */
    public boolean isReferrerAdded() { return prefs.getBoolean("referrerAdded", false); }
    public void setReferrerAdded(boolean added) { put("referrerAdded", added); }
    public boolean isPasswordSet() { return prefs.getBoolean("passwordSet", false); }
    public void setPasswordSet(boolean set) { put("passwordSet", set); }
    public boolean isSecureModeEnabled() { return prefs.getBoolean("secureModeEnabled", false); }
    public void setSecureModeEnabled(boolean enabled) { put("secureModeEnabled", enabled); }
    public String getPaypalEmail() { return get("paypalEmail"); }
    public String getPayoutEmail() { return get("paypalEmail"); }
    public void setPaypalEmail(String email) { put("paypalEmail", email); }
    public String getPayoutMobile() { return get("payoutMobile"); }
    public void setPayoutMobile(String mobile) { put("payoutMobile", mobile); }
    public void setPayoutVerificationType(String type) { put("payoutVerificationType", type); }
    public String getEmailVerified() { return get("emailVerified"); }
    public void setEmailVerified(String value) { put("emailVerified", value); }
    public String getMailVerifiedCode() { return get("mailVerifiedCode"); }
    public void setMailVerifiedCode(String code) { put("mailVerifiedCode", code); }
    public String getMobileVerified() { return get("mobileVerified"); }
    /**
     * Only the exact text "1" counts as verified; "" for a missing key and any other value give
     * false.
     */
    public boolean isMobileVerified() { return getMobileVerified().equals("1"); }
    public void setMobileVerified(String value) { put("mobileVerified", value); }
    public String getMobileCode() { return get("mobileCode"); }
    public void setMobileCode(String code) { put("mobileCode", code); }
    public boolean isAcharyaRecharge() { return prefs.getBoolean("acharyaRecharge", false); }
    public void setAcharyaRecharge(boolean value) { put("acharyaRecharge", value); }
    public boolean isInternationalRecharge() { return prefs.getBoolean("internationalRecharge", false); }
    public void setInternationalRecharge(boolean value) { put("internationalRecharge", value); }

    // Wallet. The balance is a plain number as text; balanceText is its HTML form.
    public String getBalance() { return get("balance", "0"); }
    public void setBalance(String balance) { put("balance", balance); }
    public String getBalanceText() { return get("balanceText"); }
    public void setBalanceText(String text) { put("balanceText", text); }
    public String getMinimumBalance() { return get("minimumBalance", "0"); }
    /**
     * "0" is the default, so an unset minimum parses to 0.0; stored text that is not a number
     * makes Float.parseFloat throw NumberFormatException.
     */
    public float getMinBalance() { return Float.parseFloat(getMinimumBalance()); }
    public void setMinimumBalance(String balance) { put("minimumBalance", balance); }
    /**
     * Balances default to "0" rather than "", so they parse as numbers even before the first
     * server reply.
     */
    public String getDataBalance() { return get("dataBalance", "0"); }
    public void setDataBalance(String balance) { put("dataBalance", balance); }
    public String getReferText() { return get("referText"); }
    public void setReferText(String text) { put("referText", text); }
    /** "mojo" or "" shows amounts with the coin; any other text is put before amounts. */
    public String getCurrency() { return get("currency"); }
    /**
     * All three currency names read the one "currency" key.
     */
    public String getCurrencyName() { return get("currency"); }
    public String getCurrencySymbol() { return get("currency"); }
    public void setCurrency(String currency) { put("currency", currency); }
    /** JSON array text of the front pager's pages, e.g. [{"id":"1","name":"NEW"}]. */
    public String getFrontPages() { return get("frontPages"); }
    public void setFrontPages(String pages) { put("frontPages", pages); }

    // App version and rating
    public int getLatestVersion() { return prefs.getInt("latestVersion", 0); }
    /**
     * Uses putInt directly because put has no int overload; getLatestVersion reads the key back
     * with getInt.
     */
    public void setLatestVersion(int version) { prefs.edit().putInt("latestVersion", version).commit(); }
    public boolean isForceUpdate() { return prefs.getBoolean("forceUpdate", false); }
    public void setForceUpdate(boolean force) { put("forceUpdate", force); }
    public void setRated(boolean rated) { put("rated", rated); }

    // Referral. The share link holds "<ReferralCode>" for the user's code.
    public String getShareTemplate() { return get("shareLink"); }
    /**
     * The getter and setter are named differently (getShareTemplate, setShareLink) but share the
     * "shareLink" key.
     */
    public void setShareLink(String link) { put("shareLink", link); }
    public String getShareMessage() { return get("shareText"); }
    public void setShareText(String text) { put("shareText", text); }
    /**
     * Referral counts are kept as display text, not numbers, and read as "" until the server sends
     * them.
     */
    public String getFriendsReferred() { return get("friendsReferred"); }
    public void setFriendsReferred(String text) { put("friendsReferred", text); }
    public String getEarnedReferrals() { return get("earnedReferrals"); }
    public void setEarnedReferrals(String text) { put("earnedReferrals", text); }
    public String getInactiveFriends() { return get("inactiveFriends"); }
    public void setInactiveFriends(String text) { put("inactiveFriends", text); }
    public void setReferralReward(String text) { put("referralReward", text); }

    // The offer task the user started. It is active (under way) while MyService's status is
    // "start", and its offer counts as saved only for that long.
    public String getClickId() { return get("clickId"); }
    public void setClickId(String clickId) { put("clickId", clickId); }
    public String getTaskStatus() { return get("taskStatus"); }
    /**
     * MyService writes "start" when it starts and "complete" on install; any other value,
     * including "", counts as no active task.
     */
    public void setTaskStatus(String status) { put("taskStatus", status); }
    public String getCampaignId() { return get("campaignId"); }
    public void setCampaignId(String id) { put("campaignId", id); }
    /**
     * setCampaignKey writes the "campaignId" key, so a key and an id overwrite each other and
     * getCampaignId returns whichever was written last.
     */
    public void setCampaignKey(String key) { put("campaignId", key); }
    public void setCampaignName(String name) { put("campaignName", name); }
    public void setCampaignDesc(String desc) { put("campaignDesc", desc); }
    public String getTaskPackage() { return get("taskPackage"); }
    /**
     * getPackageName and getTaskPackage share "taskPackage", the value MyService compares newly
     * installed packages against.
     */
    public String getPackageName() { return get("taskPackage"); }
    public void setTaskPackage(String packageName) { put("taskPackage", packageName); }
    public void setPackageName(String packageName) { put("taskPackage", packageName); }
    /**
     * Example: status "start" gives true; once MyService's install receiver writes "complete", it
     * gives false.
     */
    public boolean hasActiveTask() { return getTaskStatus().equals("start"); }
    public boolean isCampaignSaved() { return hasActiveTask(); }
    public void setStarted(boolean started) { put("started", started); }
    public void setCompletionPending(boolean pending) { put("completionPending", pending); }
    public void setCategory(int category) { prefs.edit().putInt("category", category).commit(); }
    public void setTrackingId(String id) { put("trackingId", id); }
    public float getRewardAmount() { return prefs.getFloat("reward", 0); }
    public void setReward(float reward) { prefs.edit().putFloat("reward", reward).commit(); }
    /**
     * setPayout is a second name for setReward; both end in the "reward" float key that
     * getRewardAmount reads, with 0 when unset.
     */
    public void setPayout(float payout) { setReward(payout); }
    public void setRefreshOffers(boolean refresh) { put("refreshOffers", refresh); }
    /** Nothing stores an advertising id, so this is empty. */
    public String getAdvertisingId() { return get("advertisingId"); }
    public String getGoogleAdId() { return get("advertisingId"); }

    /** JSON array text of the free-data campaigns kept on the device. */
    public String getStoredCampaigns() { return get("storedCampaigns", "[]"); }
    /**
     * The stored value must be JSON array text; getStoredCampaigns falls back to "[]", which
     * DataUsageCalculatorService reads as nothing tracked.
     */
    public void setStoredCampaigns(String campaigns) { put("storedCampaigns", campaigns); }

    // The special campaign opened from a "campId" launch.
    public String getSpecialCampTitle() { return get("specialCampTitle"); }
    /**
     * Kept across restarts, unlike the static specialCamp texts held in memory.
     */
    public void setSpecialCampTitle(String title) { put("specialCampTitle", title); }
    public String getSpecialCampDescription() { return get("specialCampDescription"); }
    public void setSpecialCampDescription(String desc) { put("specialCampDescription", desc); }
    public String getSpecialCampPoints() { return get("specialCampPoints"); }
    /**
     * The points are stored as text, not as a number, and read as "" when unset.
     */
    public void setSpecialCampPoints(String points) { put("specialCampPoints", points); }
    public String getSpecialCampIcon() { return get("specialCampIcon"); }
    public void setSpecialCampIcon(String url) { put("specialCampIcon", url); }
    public String getSpecialCampUrl() { return get("specialCampUrl"); }
    public void setSpecialCampUrl(String url) { put("specialCampUrl", url); }

    // Offer wall pages, stored by MojoConfig from the string resources.
    public String getDefaultWebUrl() { return get("everbadgeUrl"); }
    /**
     * Getter and setter names differ from one another here; each getter reads the key that the
     * setter directly after it writes.
     */
    public void setEverbadgeUrl(String url) { put("everbadgeUrl", url); }
    public String getOfferWallUrl() { return get("adworksUrl"); }
    public void setAdworksUrl(String url) { put("adworksUrl", url); }
    public String getExternalOfferWallUrl() { return get("adscendUrl"); }
    public void setAdscendUrl(String url) { put("adscendUrl", url); }
}
