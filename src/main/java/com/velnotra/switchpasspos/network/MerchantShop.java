/*
 * Immutable value for one merchant shop, with conversion to and from JSON arrays. Each field is
 * trimmed and null becomes "", so the getters never return null. Parsing is lenient: missing keys
 * read as "", array entries that are not objects are skipped, and null or malformed text gives an
 * empty list. Writing goes through HostApi.body, which keeps every key here because no field is
 * null.
 */
package com.velnotra.switchpasspos.network;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One shop of a merchant: id, name and address (JSON keys of the same names).
 */
public final class MerchantShop {

    private final String id;
    private final String name;
    private final String address;

    public MerchantShop(String id, String name, String address) {
        // Null becomes "" before trimming, so a null id and one of "  " both end up "".
        this.id = id == null ? "" : id.trim();
        this.name = name == null ? "" : name.trim();
        this.address = address == null ? "" : address.trim();
    }

    public static MerchantShop fromJson(JSONObject json) {
        return new MerchantShop(json.optString("id", ""), json.optString("name", ""), json.optString("address", ""));
    }

    /** Never throws; entries that are not objects are skipped. */
    public static List<MerchantShop> fromJsonArray(JSONArray array) {
        List<MerchantShop> shops = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                shops.add(fromJson(item));
            }
        }
        return shops;
    }

    /** A blank or malformed text gives an empty list. */
    public static List<MerchantShop> fromJsonArray(String json) {
        try {
            // Null text is read as "[]" and so gives an empty list without an exception. Text such
            // as "" or "{}" makes the JSONArray constructor throw, and is caught below.
            return fromJsonArray(new JSONArray(json == null ? "[]" : json));
        } catch (JSONException e) {
            return new ArrayList<>();
        }
    }

    /** Never throws. */
    public static JSONArray toJsonArray(List<MerchantShop> shops) {
        JSONArray array = new JSONArray();
        for (MerchantShop shop : shops) {
            // Because the fields are never null, all three keys are written, even when a value is
            // "".
            array.put(HostApi.body("id", shop.id, "name", shop.name, "address", shop.address));
        }
        return array;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
