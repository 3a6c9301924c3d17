package com.brasanor.guard.branch;

import android.content.Context;

import com.brasanor.guard.R;
import com.brasanor.guard.model.BranchInfo;
import com.brasanor.util.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BranchListParserTest {

    private static String branch(String no, String name, String city, String englishCity, String lat) {
        return "{\"orgNo\":\"" + no + "\",\"orgName\":\"" + name + "\",\"englishName\":\"" + no + " Branch\","
                + "\"address\":\"" + city + "一路1號\",\"englishAddress\":\"No. 1, " + englishCity + "\","
                + "\"telephone\":\"(02)555-0100\",\"openTime\":\"09:00-15:30\",\"latitude\":" + lat + ","
                + "\"longitude\":\"121.5\",\"city\":\"" + city + "\",\"englishCity\":\"" + englishCity + "\"}";
    }

    /** The list as LaunchActivity keeps it, read the way the branch screens read it, by the `citys` entries. */
    @Test
    public void parsesAndFiltersTheStoredListByCity() {
        Context context = RuntimeEnvironment.getApplication();
        String[] cities = context.getResources().getStringArray(R.array.citys);
        String cityA = cities[1];
        String cityB = cities[2];
        BranchListParser parser = new BranchListParser();

        // Nothing fetched yet: the preference's "[]" gives no branch; text that is no array neither.
        assertTrue(parser.parseBranches(PreferenceStore.getLottery(context)).isEmpty());
        assertTrue(parser.filterBranches(cityA, "<html>busy</html>").isEmpty());

        // The third record has no usable latitude and is left out.
        PreferenceStore.setLottery(context, "[" + branch("0012", "甲分行", cityA, "Alpha City", "25.04") + ","
                + branch("0034", "乙分行", cityB, "Beta County", "\"22.6\"") + ","
                + branch("0056", "丙分行", cityA, "Alpha City", "\"\"") + "]");
        String stored = PreferenceStore.getLottery(context);

        List<BranchInfo> all = parser.parseBranches(stored);
        assertEquals(2, all.size());
        BranchInfo first = all.get(0);
        assertEquals("0012", first.getOrgNo());
        assertEquals("甲分行", first.getOrgName());
        assertEquals("0012 Branch", first.getEnglishName());
        assertEquals("No. 1, Alpha City", first.getEnglishAddress());
        assertEquals(25.04, Double.parseDouble(first.getLatitude()), 0);
        assertEquals("22.6", all.get(1).getLatitude());

        // A city entry gives its branches only, by the Chinese or the English list; the first entry gives all.
        List<BranchInfo> inA = parser.filterBranches(cityA, stored);
        assertEquals(1, inA.size());
        assertEquals("0012", inA.get(0).getOrgNo());
        assertEquals("0034", parser.filterBranches("Beta County", stored).get(0).getOrgNo());
        assertEquals(2, parser.filterBranches(cities[0], stored).size());
        assertEquals(2, parser.filterBranches("All City", stored).size());
    }
}
