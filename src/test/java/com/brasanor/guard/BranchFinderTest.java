/*
 * Drives the main screen's two branch finders, nearby and by city, under Robolectric with a fixed
 * last known network location, reading each list row as a "name distance" string. Each test builds
 * a signed-up, launched main screen with mainScreenAt, clicks a finder button, calls idle, then
 * asserts on list rows, the city chooser, permission requests and the branch dialog. dialogActs
 * checks the dialog's buttons in a fixed order, because each step reads the next started activity
 * or the latest dialog that the previous step left behind.
 */
package com.brasanor.guard;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brasanor.guard.fragment.AllBankFragment;
import com.brasanor.guard.fragment.ChooseCityFragment;
import com.brasanor.util.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.brasanor.guard.BrasaNorActivityTest.at;
import static com.brasanor.guard.BrasaNorActivityTest.idle;
import static com.brasanor.guard.BrasaNorActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The branch finder of the main screen, from a location near the 臺北市 branches (25.0418, 121.5440). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rTW")
public class BranchFinderTest {

    /** Nearby: branches within 5 km, nearest first, in km; the dialog's call, switchboard, map and close. */
    @Test
    public void nearbyListsBranchesWithin5KmAndTheDialogActs() throws Exception {
        // A point near the 臺北市 branches; every expected kilometre figure below follows from it.
        BrasaNorActivity main = mainScreenAt(25.0418, 121.5440);
        main.findViewById(R.id.brasanor_near_bank_btn).performClick();
        idle();

        ListView list = main.findViewById(R.id.listView);
        // Only five rows: the 5 km cutoff drops 板橋分行 at 8.51 km, which the all-cities list further
        // down shows at index 5.
        assertEquals(Arrays.asList("大安分行 0.98公里", "中山分行 1.87公里", "信義分行 2.27公里", "松山分行 3.52公里",
                "永和分行 4.58公里"), rows(list));

        // Row 0 is 大安分行, the nearest; its call button carries that branch's openTime text.
        Dialog dialog = openRow(list, 0);
        assertEquals("撥打分行電話（營業時間 09:00-15:30）", ((Button) dialog.findViewById(R.id.button4)).getText().toString());
        // The first number is the branch's own telephone and the second the switchboard, both
        // expected as tel: URIs.
        dialogActs(main, dialog, "tel:0200000015", "tel:005550100");
    }

    /** By city: the `citys` array; a city shows its branches, the all-cities entry all 13, nearest first; same dialog. */
    @Test
    public void cityListFiltersBranchesSortedByDistance() throws Exception {
        BrasaNorActivity main = mainScreenAt(25.0418, 121.5440);
        main.findViewById(R.id.brasanor_all_bank_btn).performClick();
        idle();
        // The all-branches button opens the city chooser first, not a branch list.
        assertTrue(shown(main) instanceof ChooseCityFragment);
        ListView cities = main.findViewById(R.id.listView7);
        String[] citys = main.getResources().getStringArray(R.array.citys);
        // One chooser row per entry of the citys array, the all-cities entry included at position
        // 0.
        assertEquals(citys.length, cities.getAdapter().getCount());
        assertEquals("臺北市", text(cities.getAdapter().getView(1, null, cities), R.id.chooseCityItem));

        click(cities, 1);   // 臺北市
        ListView banks = main.findViewById(R.id.fragment_all_bank_listview);
        // 永和分行 is missing here: at 4.58 km it is close enough for the nearby list but lies in
        // another city.
        assertEquals(Arrays.asList("大安分行 0.98公里", "中山分行 1.87公里", "信義分行 2.27公里", "松山分行 3.52公里"), rows(banks));

        main.onBackPressed();
        idle();
        assertTrue(shown(main) instanceof ChooseCityFragment);
        click(main.<ListView>findViewById(R.id.listView7), 0);   // 全部縣市
        assertTrue(shown(main) instanceof AllBankFragment);
        banks = main.findViewById(R.id.fragment_all_bank_listview);
        List<String> all = rows(banks);
        // The all-cities entry applies no city filter and no distance cutoff, so all 13 branches
        // appear.
        assertEquals(13, all.size());
        assertEquals("永和分行 4.58公里", all.get(4));
        assertEquals("板橋分行 8.51公里", all.get(5));
        // Sorting is nearest first across cities, so the farthest branch, at 296.26 km, ends up
        // last at index 12.
        assertEquals("高雄分行 296.26公里", all.get(12));

        // Opens the farthest branch so the dialog is checked on a row other than the first.
        Dialog dialog = openRow(banks, 12);
        assertEquals("撥打分行電話（營業時間 09:00-15:30）", ((Button) dialog.findViewById(R.id.button4)).getText().toString());
        dialogActs(main, dialog, "tel:0700000201", "tel:025550100");
    }

    /** Without the location permission the finder asks for it; the grant starts the location feed. */
    @Test
    public void finderAsksForLocationFirst() throws Exception {
        BrasaNorActivity main = mainScreenAt(25.0418, 121.5440, false);
        main.findViewById(R.id.brasanor_near_bank_btn).performClick();
        idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // No adapter and latitude still 0: nothing is listed before the location permission is
        // granted.
        assertNull(main.<ListView>findViewById(R.id.listView).getAdapter());
        assertEquals(0, main.latitude, 0);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission result is delivered by hand with request code 1, after the grant above
        // has made later permission checks pass.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The grant alone starts the location feed: latitude now equals the last known location
        // without another click.
        assertEquals(25.0418, main.latitude, 1e-9);
        main.findViewById(R.id.brasanor_near_bank_btn).performClick();
        idle();
        assertEquals("大安分行 0.98公里", rows(main.findViewById(R.id.listView)).get(0));
    }

    /** An English phone: both lists show the English name and address (englishName / englishAddress). */
    @Test
    @Config(qualifiers = "en-rUS")
    public void englishPhoneShowsEnglishNamesAndAddresses() throws Exception {
        // The method-level qualifier overrides the class's zh-rTW, so rows show englishName and
        // englishAddress.
        BrasaNorActivity main = mainScreenAt(25.0418, 121.5440);
        main.findViewById(R.id.brasanor_near_bank_btn).performClick();
        idle();
        View nearby = main.<ListView>findViewById(R.id.listView).getAdapter().getView(0, null, null);
        assertEquals("Da-an Branch", text(nearby, R.id.BRANCH_NAME));
        assertEquals("No. 215, Sec. 1, Fuxing S. Rd., Da-an Dist., Taipei City", text(nearby, R.id.BRANCH_ADDRESS));

        main.findViewById(R.id.brasanor_all_bank_btn).performClick();
        idle();
        // Position 2 of the citys array; the parser matches either the city or the englishCity
        // field, so the English chooser entry filters the same way.
        click(main.<ListView>findViewById(R.id.listView7), 2);   // 新北市
        View first = main.<ListView>findViewById(R.id.fragment_all_bank_listview).getAdapter().getView(0, null, null);
        // Yonghe, at 4.58 km, is the nearest 新北市 branch, so it heads the sorted list.
        assertEquals("Yonghe Branch", text(first, R.id.BRANCH_NAME));
        assertEquals("No. 77, Sec. 2, Yonghe Rd., Yonghe Dist., New Taipei City", text(first, R.id.BRANCH_ADDRESS));
    }

    private static BrasaNorActivity mainScreenAt(double latitude, double longitude) throws Exception {
        return mainScreenAt(latitude, longitude, true);
    }

    /**
     * Every setup step runs before the activity is built, so its first start already sees a
     * signed-up user, a launched app, the permission flag and a last known location.
     */
    private static BrasaNorActivity mainScreenAt(double latitude, double longitude, boolean locationGranted) throws Exception {
        JobSupport.signUp("A123456789", "135790");
        Application app = RuntimeEnvironment.getApplication();
        JobSupport.launched(app);
        PreferenceStore.setPermissionGranted(app, "v2");
        if (locationGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        // Only the network provider is given a last known location.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(latitude, longitude));
        BrasaNorActivity main = Robolectric.buildActivity(BrasaNorActivity.class).setup().get();
        JobSupport.settle(500);
        return main;
    }

    /** Call asks for CALL_PHONE first, then dials; switchboard dials; without a maps app the map shows the alert; close closes. */
    private static void dialogActs(BrasaNorActivity main, Dialog dialog, String branchTel, String switchboardTel) {
        Application app = RuntimeEnvironment.getApplication();
        // The first tap without CALL_PHONE only requests the permission, so the next started
        // activity is that request.
        dialog.findViewById(R.id.button4).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        // Each getNextStartedActivity call removes the intent it returns, so null here shows no
        // call intent was queued.
        assertNull(shadowOf(main).getNextStartedActivity());   // no call yet
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        dialog.findViewById(R.id.button4).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(branchTel, call.getDataString());
        dialog.findViewById(R.id.button5).performClick();
        assertEquals(switchboardTel, shadowOf(main).getNextStartedActivity().getDataString());

        // With checkActivities on, an intent that no activity resolves fails as it would on a
        // device, which sends the map button to the empty-maps alert.
        shadowOf(app).checkActivities(true);   // no app handles the maps intent
        dialog.findViewById(R.id.button12).performClick();
        idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(app.getString(R.string.alert_message_googlemap_empty), String.valueOf(shadowOf(alert).getMessage()));
        // Dismissing the alert has to leave the branch dialog open; only the close button shuts
        // it.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.button13).performClick();
        assertFalse(dialog.isShowing());
    }

    private static void click(ListView list, int position) {
        // The adapter's freshly built row serves as the clicked view, and the position is also
        // passed as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static Dialog openRow(ListView list, int position) {
        click(list, position);
        // Returns the latest dialog of the whole run, so it must follow the click that opens the
        // wanted dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Each row as the list shows it: name and distance. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.BRANCH_NAME) + " " + text(row, R.id.KM));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
