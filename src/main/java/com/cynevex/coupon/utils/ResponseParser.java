/*
 * Turns server reply text into app state. Every public method first runs read, which parses the
 * text, records status and message, and copies each user value present into AppPrefs, keeping
 * stored values for missing keys. The list methods then clear and refill their target (AppPrefs
 * lists, DealsFragment3 fields or RechargePayoutDialog collections) only when status is "1", while
 * parse(String, Context) refills socialOffers whenever a "response" array is present. Failures are
 * caught inside, so callers learn the outcome from status, a boolean or an int, all reflecting
 * only the latest call.
 */
package com.cynevex.coupon.utils;

import android.content.Context;

import com.cynevex.coupon.DealsFragment3;
import com.cynevex.coupon.RechargePayoutDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Reads the server's JSON replies into AppPrefs, the shared lists and the records, and keeps the
 * reply's status in {@link #status}: "1" success, "2" session expired (and a reply that could not
 * be read), other values show "message".
 *
 * Every reply: {"status":"1", "message":"..."} plus, where present, the user's values, stored in
 * AppPrefs: strings userId, token, auth_token, loginType ("1"/"2"), email, userName, phoneNumber,
 * age, dataUsage, profileImageUrl, countryCode, referralCode, paypalEmail, payoutMobile,
 * emailVerified, mailVerifiedCode, mobileVerified ("1" = verified), mobileCode, balance (a plain
 * number, e.g. "12.50"), balanceText (HTML), minimumBalance (a number), dataBalance (whole MB),
 * referText (HTML), currency ("mojo" or "" = coins), frontPages (array [{"id":"1","name":"NEW"}]);
 * booleans (true/false) requiresMobileVerification, referrerAdded, passwordSet,
 * secureModeEnabled, acharyaRecharge, internationalRecharge.
 *
 * handleResponse (sign-in), parseProfile, parseStatus, parsePaypal, parsePasswordReset and
 * parse(String, Context) (profile, payouts): just the above. parse(Context, String) (social
 * tasks) also reads "response":[{"postId","name","details","reward","shareTitle",
 * "shareImageUrl","iconUrl"}] into AppPrefs.socialOffers.
 *
 * parseOffers: "response":[{"typeId":1, "type", "typeName", "description", "imageUrl",
 * "offers":[children]}]. Children of type 18 are {"description","iconUrl","socialType":1..4};
 * others are {"campaignKey", "campaignName", "campaignDesc", "packageName", "appName", "appDesc",
 * "details", "imageUrl", "reward" (number), "totalReward", "trackingUrl", "trackingId",
 * "webLink" (1 = open outside), "category" (int), "dataAmount", "dataFlag" ("1" shows it),
 * "hasRetention" (boolean), "retentionText", "buttonText", "finalButtonText", "dialogText",
 * "psUrl", "shareText", "fileSize", "appInstallData"}.
 *
 * parseSpecialCamp: "specialCampTitle", "specialCampDescription", "specialCampPoints" (number),
 * "specialCampIcon", "specialCampUrl", "specialCampInstructions", "specialCampTerms",
 * "specialCampPackage"; its status is returned as a number (1 ok, 0 message, other done).
 *
 * parseEarnings: "response":[{"date":"dd-MM-yyyy HH:mm:ss","mode","amount"}]; parseRecharges:
 * "response":[{"date":"yyyy-MM-dd HH:mm:ss","value","mode" ("recharge" can be reported),
 * "appName","id"}].
 *
 * parse(Context, String, DealsFragment3) (in-progress offers): "response":[{deal}], each deal's
 * keys kept as text in a map, arrays (retention_data) kept as JSONArray.
 *
 * parsePayoutOptions: "countryCodes":{"India":"IN",...} (spinner names in order),
 * "giftcardList":[card] (gift cards tab), "giftcards":[card] (products tab); a card is
 * {"country" (a country name or "Global"), "name" (HTML), "imgUrl", "value":[option, at least
 * one]}, an option {"price" (int), "payMode" ("giftcard"/"paypal"/"coupon"/"mrupee"),
 * "goalType", "goalId", "link", "description" (HTML), "currencyPrefix",
 * "excludedCountries":["India",...]}.
 */
public class ResponseParser {

    /**
     * Starts at "2", so an instance whose reply was never read reports expired or unreadable. read
     * overwrites it, and most catch blocks set it back to "2".
     */
    public String status = "2";

    /**
     * Set by read on every call; parseSpecialCamp writes the campaign through it after read.
     */
    private AppPrefs prefs;

    /**
     * Reads the status, the message and the user's values of every reply.
     */
    private JSONObject read(String response, Context context) throws Exception {
        // Unparseable text throws here, before status or any preference changes, so each caller's
        // catch decides the outcome.
        JSONObject json = new JSONObject(response);
        prefs = new AppPrefs(context);
        // A missing status becomes "", which no caller treats as success and which
        // parseSpecialCamp turns into 0 when parseInt throws.
        status = json.optString("status");
        // The message is overwritten on every reply, with "" when absent.
        prefs.setMessage(json.optString("message"));
        // Each user value falls back to the stored one, so a key missing from the reply keeps its
        // old value instead of clearing it. E.g. a reply with only balance changes balance alone.
        prefs.setUserId(json.optString("userId", prefs.getUserId()));
        prefs.setToken(json.optString("token", prefs.getToken()));
        prefs.setAuthToken(json.optString("auth_token", prefs.getAuthToken()));
        prefs.setLoginType(json.optString("loginType", prefs.getLoginType()));
        prefs.setEmail(json.optString("email", prefs.getEmail()));
        prefs.setUserName(json.optString("userName", prefs.getUserName()));
        prefs.setPhoneNumber(json.optString("phoneNumber", prefs.getPhoneNumber()));
        prefs.setAge(json.optString("age", prefs.getAge()));
        prefs.setDataUsage(json.optString("dataUsage", prefs.getDataUsage()));
        prefs.setProfileImageUrl(json.optString("profileImageUrl", prefs.getProfileImageUrl()));
        prefs.setCountryCode(json.optString("countryCode", prefs.getCountryCode()));
        prefs.setReferralCode(json.optString("referralCode", prefs.getReferralCode()));
        prefs.setPaypalEmail(json.optString("paypalEmail", prefs.getPaypalEmail()));
        prefs.setPayoutMobile(json.optString("payoutMobile", prefs.getPayoutMobile()));
        prefs.setEmailVerified(json.optString("emailVerified", prefs.getEmailVerified()));
        prefs.setMailVerifiedCode(json.optString("mailVerifiedCode", prefs.getMailVerifiedCode()));
        prefs.setMobileVerified(json.optString("mobileVerified", prefs.getMobileVerified()));
        prefs.setMobileCode(json.optString("mobileCode", prefs.getMobileCode()));
        prefs.setBalance(json.optString("balance", prefs.getBalance()));
        prefs.setBalanceText(json.optString("balanceText", prefs.getBalanceText()));
        prefs.setMinimumBalance(json.optString("minimumBalance", prefs.getMinimumBalance()));
        prefs.setDataBalance(json.optString("dataBalance", prefs.getDataBalance()));
        prefs.setReferText(json.optString("referText", prefs.getReferText()));
        prefs.setCurrency(json.optString("currency", prefs.getCurrency()));
        // optString on an array gives its JSON text, so frontPages is stored as a string like
        // [{"id":"1","name":"NEW"}] and has to be parsed again by its readers.
        prefs.setFrontPages(json.optString("frontPages", prefs.getFrontPages()));
        // optBoolean also accepts the strings "true" and "false"; any other value keeps the stored
        // flag.
        prefs.setRequiresMobileVerification(json.optBoolean("requiresMobileVerification", prefs.requiresMobileVerification()));
        prefs.setReferrerAdded(json.optBoolean("referrerAdded", prefs.isReferrerAdded()));
        prefs.setPasswordSet(json.optBoolean("passwordSet", prefs.isPasswordSet()));
        prefs.setSecureModeEnabled(json.optBoolean("secureModeEnabled", prefs.isSecureModeEnabled()));
        prefs.setAcharyaRecharge(json.optBoolean("acharyaRecharge", prefs.isAcharyaRecharge()));
        prefs.setInternationalRecharge(json.optBoolean("internationalRecharge", prefs.isInternationalRecharge()));
        return json;
    }

    /**
     * Sign-in reply. True when the user is signed in.
     */
    public boolean handleResponse(String response, Context context) {
        // A sign-in reply that carries a "response" array also replaces AppPrefs.socialOffers.
        parse(response, context);
        return status.equals("1");
    }

    /**
     * Any reply of status and user values; a "response" list is the social tasks.
     */
    public void parse(String response, Context context) {
        try {
            // optJSONArray is null when the key is absent or not an array, and then socialOffers
            // is left as it was.
            JSONArray list = read(response, context).optJSONArray("response");
            if (list != null) {
                // Cleared before filling, so repeated replies do not duplicate tasks; an empty
                // array leaves the list empty.
                AppPrefs.socialOffers.clear();
                for (int i = 0; i < list.length(); i++) {
                    // getJSONObject throws on a non-object element, leaving socialOffers holding
                    // only the tasks before it and status "2".
                    JSONObject item = list.getJSONObject(i);
                    SocialOffer task = new SocialOffer();
                    task.postId = item.optString("postId");
                    task.name = item.optString("name");
                    task.details = item.optString("details");
                    task.reward = item.optString("reward");
                    task.shareTitle = item.optString("shareTitle");
                    task.shareImageUrl = item.optString("shareImageUrl");
                    task.iconUrl = item.optString("iconUrl");
                    AppPrefs.socialOffers.add(task);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = "2";
        }
    }

    /**
     * Same as parse(String, Context) with the arguments swapped.
     */
    public void parse(Context context, String response) {
        parse(response, context);
    }

    /**
     * parseProfile, parseStatus, parsePaypal and parsePasswordReset all forward to parse(String,
     * Context), so each can also refill socialOffers.
     */
    public void parseProfile(String response, Context context) {
        parse(response, context);
    }

    public void parseStatus(String response, Context context) {
        parse(response, context);
    }

    public void parsePaypal(String response, Context context) {
        parse(response, context);
    }

    public void parsePasswordReset(String response, Context context) {
        parse(response, context);
    }

    /**
     * Fills the offer groups and their children in place, as the list adapter holds them.
     */
    public void parseOffers(String response, Context context) {
        try {
            JSONObject json = read(response, context);
            // On any status other than "1", both offer collections keep their previous contents.
            if (status.equals("1")) {
                // Groups and children are cleared together, so every child list belongs to a group
                // of this reply.
                AppPrefs.offers.clear();
                AppPrefs.offerDetails.clear();
                // A success reply without "response" throws here, after both collections were
                // cleared, so the list ends empty and status becomes "2".
                JSONArray groups = json.getJSONArray("response");
                for (int i = 0; i < groups.length(); i++) {
                    JSONObject group = groups.getJSONObject(i);
                    OfferItem item = new OfferItem();
                    item.typeId = group.optInt("typeId");
                    item.type = group.optString("type");
                    item.typeName = group.optString("typeName");
                    item.description = group.optString("description");
                    item.imageUrl = group.optString("imageUrl");
                    AppPrefs.offers.add(item);
                    JSONArray children = group.optJSONArray("offers");
                    // A type without offers gets no child list, so its group shows no_data_found.
                    if (children != null && children.length() > 0) {
                        ArrayList<Object> list = new ArrayList<Object>();
                        for (int j = 0; j < children.length(); j++) {
                            JSONObject child = children.getJSONObject(j);
                            // Type 18 children become PromoOffer and all others CampaignData, so
                            // readers of the Object list must check the element type per group.
                            list.add(item.typeId == 18 ? readPromo(child) : readCampaign(child));
                        }
                        // Keyed by typeId: if two groups share an id, the later group's children
                        // replace the earlier ones, while both groups stay in AppPrefs.offers.
                        AppPrefs.offerDetails.put(item.typeId, list);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = "2";
        }
    }

    private PromoOffer readPromo(JSONObject json) {
        PromoOffer promo = new PromoOffer();
        promo.description = json.optString("description");
        promo.iconUrl = json.optString("iconUrl");
        promo.socialType = json.optInt("socialType");
        return promo;
    }

    /**
     * Numbers in the reply become text through optString, e.g. reward 10 gives "10".
     */
    private CampaignData readCampaign(JSONObject json) {
        CampaignData offer = new CampaignData();
        offer.campaignKey = json.optString("campaignKey");
        offer.campaignName = json.optString("campaignName");
        offer.campaignDesc = json.optString("campaignDesc");
        offer.packageName = json.optString("packageName");
        offer.appName = json.optString("appName");
        offer.appDesc = json.optString("appDesc");
        offer.details = json.optString("details");
        offer.imageUrl = json.optString("imageUrl");
        offer.reward = json.optString("reward");
        offer.totalReward = json.optString("totalReward");
        offer.trackingUrl = json.optString("trackingUrl");
        offer.trackingId = json.optString("trackingId");
        offer.webLink = json.optInt("webLink");
        offer.category = json.optInt("category");
        offer.dataAmount = json.optString("dataAmount");
        offer.dataFlag = json.optString("dataFlag");
        offer.hasRetention = json.optBoolean("hasRetention");
        offer.retentionText = json.optString("retentionText");
        offer.buttonText = json.optString("buttonText");
        offer.finalButtonText = json.optString("finalButtonText");
        offer.dialogText = json.optString("dialogText");
        offer.psUrl = json.optString("psUrl");
        offer.shareText = json.optString("shareText");
        offer.fileSize = json.optString("fileSize");
        offer.appInstallData = json.optString("appInstallData");
        return offer;
    }

    /**
     * Returns the status as a number: 1 stored the special campaign, 0 has a message, other
     * values mean it was done already. 0 also when the reply could not be read.
     */
    public int parseSpecialCamp(String response, Context context) {
        try {
            JSONObject json = read(response, context);
            // Nothing is stored unless status is "1", so an earlier campaign's values stay in
            // place.
            if (status.equals("1")) {
                prefs.setSpecialCampTitle(json.optString("specialCampTitle"));
                prefs.setSpecialCampDescription(json.optString("specialCampDescription"));
                prefs.setSpecialCampPoints(json.optString("specialCampPoints"));
                prefs.setSpecialCampIcon(json.optString("specialCampIcon"));
                prefs.setSpecialCampUrl(json.optString("specialCampUrl"));
                // These three go into static AppPrefs fields rather than through the prefs
                // setters.
                AppPrefs.specialCampInstructions = json.optString("specialCampInstructions");
                AppPrefs.specialCampTerms = json.optString("specialCampTerms");
                AppPrefs.specialCampPackage = json.optString("specialCampPackage");
            }
            // E.g. "1" gives 1, "0" gives 0 and "2" (session expired) gives 2. A non-numeric
            // status such as "" makes parseInt throw, and the catch returns 0.
            return Integer.parseInt(status);
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike the other methods, this catch does not set status to "2".
            return 0;
        }
    }

    public void parseEarnings(String response, Context context) {
        readPayments(response, context, AppPrefs.earningsList);
    }

    public void parseRecharges(String response, Context context) {
        readPayments(response, context, AppPrefs.rechargeList);
    }

    /**
     * Fills the history list in place, as the history adapter holds it.
     */
    private void readPayments(String response, Context context, ArrayList<PaymentItem> items) {
        try {
            JSONObject json = read(response, context);
            if (status.equals("1")) {
                // Only a success reply clears the list; any other status keeps the previous rows.
                items.clear();
                // A success reply without "response" throws after the clear, leaving the list
                // empty with status "2".
                JSONArray list = json.getJSONArray("response");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    items.add(new PaymentItem(item.optString("date"), item.optString("mode"),
                            item.optString("amount"), item.optString("value"),
                            item.optString("appName"), item.optString("id")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = "2";
        }
    }

    /**
     * Fills the fragment's status, message and deal list. False when the reply could not be read.
     */
    public boolean parse(Context context, String response, DealsFragment3 target) {
        try {
            JSONObject json = read(response, context);
            // The fragment gets the status whatever its value, so it can show the message of a
            // failed reply.
            target.status = status;
            target.message = json.optString("message");
            if (status.equals("1")) {
                // The deal list is cleared and refilled only on success.
                target.dealList.clear();
                JSONArray list = json.getJSONArray("response");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    LinkedHashMap<String, Object> deal = new LinkedHashMap<String, Object>();
                    Iterator<String> keys = item.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object value = item.get(key);
                        // Only arrays such as retention_data keep their type. Numbers, booleans
                        // and nested objects become their text, e.g. 5 gives "5" and true gives
                        // "true".
                        deal.put(key, value instanceof JSONArray ? value : value.toString());
                    }
                    target.dealList.add(deal);
                }
            }
            // True even when status is not "1"; only an exception gives false.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // After a failure partway through, the fragment may already hold the new status and a
            // partly filled deal list. This catch does not set the parser's status to "2".
            return false;
        }
    }

    /**
     * Fills the dialog's country names and products and the shared gift card list.
     */
    public void parsePayoutOptions(Context context, String response, RechargePayoutDialog dialog) {
        try {
            JSONObject json = read(response, context);
            if (status.equals("1")) {
                // A success reply without countryCodes throws before anything is cleared, so the
                // dialog keeps its old values and status becomes "2".
                JSONObject codes = json.getJSONObject("countryCodes");
                dialog.countryCodes.clear();
                Iterator<String> names = codes.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    dialog.countryCodes.put(name, codes.getString(name));
                }
                // The shared gift card list is refilled first. A reply missing "giftcards"
                // therefore still replaces AppPrefs.giftcardList and the country names, while
                // dialog.giftcards keeps its old cards.
                readCards(json.getJSONArray("giftcardList"), AppPrefs.giftcardList);
                readCards(json.getJSONArray("giftcards"), dialog.giftcards);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = "2";
        }
    }

    private void readCards(JSONArray list, ArrayList<LinkedHashMap<String, Object>> cards) throws Exception {
        // The target is cleared first, so a failure on a later card leaves only the cards before
        // it.
        cards.clear();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            LinkedHashMap<String, Object> card = new LinkedHashMap<String, Object>();
            card.put("country", item.optString("country"));
            card.put("name", item.optString("name"));
            card.put("imgUrl", item.optString("imgUrl"));
            ArrayList<PayoutOption> options = new ArrayList<PayoutOption>();
            // Every card must have a "value" array; one card without it fails the whole reply.
            JSONArray values = item.getJSONArray("value");
            for (int j = 0; j < values.length(); j++) {
                JSONObject value = values.getJSONObject(j);
                PayoutOption option = new PayoutOption();
                // optInt gives 0 when price is missing or not a number, and a fractional price is
                // truncated, e.g. 99.9 gives 99.
                option.price = value.optInt("price");
                option.payMode = value.optString("payMode");
                option.goalType = value.optString("goalType");
                option.goalId = value.optString("goalId");
                option.link = value.optString("link");
                option.description = value.optString("description");
                option.currencyPrefix = value.optString("currencyPrefix");
                JSONArray excluded = value.optJSONArray("excludedCountries");
                // The null check in the loop condition lets an option without excludedCountries
                // keep its empty list.
                for (int k = 0; excluded != null && k < excluded.length(); k++) {
                    option.excludedCountries.add(excluded.getString(k));
                }
                options.add(option);
            }
            // Each card map mixes value types: country, name and imgUrl are Strings, and value is
            // an ArrayList of PayoutOption.
            card.put("value", options);
            cards.add(card);
        }
    }
}
