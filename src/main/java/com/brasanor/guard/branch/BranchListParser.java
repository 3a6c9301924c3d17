/*
 * Branch list JSON: what LaunchActivity fetches from BuildConfig.BRANCH_LIST_URL and keeps as the "lottery"
 * preference. One JSON array, one object per branch, string fields:
 *   orgNo           branch number, e.g. "0012"
 *   orgName         branch name (Chinese)
 *   englishName     branch name (English)
 *   address         address (Chinese)
 *   englishAddress  address (English)
 *   telephone       e.g. "(02)2345-6789"
 *   openTime        opening hours, shown in the call button, e.g. "09:00-15:30"
 *   latitude        decimal degrees, e.g. "25.0418" (a JSON number is read too)
 *   longitude       decimal degrees, e.g. "121.5440"
 *   city            the branch's city exactly as in the Chinese `citys` array, e.g. "臺北市"
 *   englishCity     the same city as in the English `citys` array, e.g. "Taipei City"
 * A record whose latitude or longitude is not a number is left out (the screens compute distances from them).
 */
package com.brasanor.guard.branch;

import com.brasanor.guard.model.BranchInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads the branch list JSON kept by LaunchActivity into BranchInfo rows, all of them or one city's.
 * Text that is not a JSON array gives an empty list.
 */
public class BranchListParser {

    /** The first entry of the `citys` array (Chinese and English): every city. */
    private static final String ALL_CITIES = "全部縣市";
    private static final String ALL_CITIES_EN = "All City";

    public List<BranchInfo> parseBranches(String json) {
        return read(json, null);
    }

    /**
     * The branches whose city or englishCity is the given `citys` entry (台 and 臺 alike, English case
     * ignored). A null, empty or all-cities entry gives every branch.
     */
    public List<BranchInfo> filterBranches(String city, String json) {
        if (city == null || city.trim().isEmpty() || ALL_CITIES.equals(city.trim()) || ALL_CITIES_EN.equalsIgnoreCase(city.trim())) {
            return read(json, null);
        }
        return read(json, normalize(city));
    }

    private List<BranchInfo> read(String json, String city) {
        List<BranchInfo> branches = new ArrayList<>();
        if (json == null) {
            return branches;
        }
        JSONArray array;
        try {
            array = new JSONArray(json);
        } catch (JSONException e) {
            return branches;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o == null || !isNumber(o.optString("latitude")) || !isNumber(o.optString("longitude"))) {
                continue;
            }
            if (city != null && !city.equals(normalize(o.optString("city")))
                    && !city.equals(normalize(o.optString("englishCity")))) {
                continue;
            }
            BranchInfo b = new BranchInfo();
            b.setOrgNo(o.optString("orgNo"));
            b.setOrgName(o.optString("orgName"));
            b.setEnglishName(o.optString("englishName"));
            b.setAddress(o.optString("address"));
            b.setEnglishAddress(o.optString("englishAddress"));
            b.setTelephone(o.optString("telephone"));
            b.setOpenTime(o.optString("openTime"));
            b.setLatitude(o.optString("latitude").trim());
            b.setLongitude(o.optString("longitude").trim());
            branches.add(b);
        }
        return branches;
    }

    private static String normalize(String city) {
        return city.trim().replace('台', '臺').toLowerCase(Locale.ROOT);
    }

    private static boolean isNumber(String s) {
        try {
            double d = Double.parseDouble(s.trim());
            return !Double.isNaN(d) && !Double.isInfinite(d);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
