/*
 * Helpers for org.json arrays: a linear search by text, and a copy that skips one position.
 */
package com.cynevex.coupon.utils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lookups and removal on org.json arrays.
 */
public class JsonArrayUtils {

    /**
     * Index of the first element whose text equals value, or -1.
     */
    public static int indexOf(String value, JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            // optString turns each element into text, so a number 5 matches "5"; a null value
            // throws NullPointerException.
            if (value.equals(array.optString(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns a new array without the element at index; an index outside the array removes
     * nothing.
     */
    public static JSONArray removeAt(int index, JSONArray array) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            // E.g. index 1 of [a, b, c] gives [a, c]; index -1 gives a full copy.
            if (i != index) {
                result.put(array.get(i));
            }
        }
        return result;
    }
}
