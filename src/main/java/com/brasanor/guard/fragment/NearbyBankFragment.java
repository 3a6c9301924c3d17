/*
 * Builds a list of bank branches near the host activity's stored position and lets the user act on
 * one of them. onCreateView parses every branch from the data holder. setupList then reads the
 * host's coordinates, filterNearbyBranches copies the branches under 5000 m into nearbyBranches
 * along with their distance, and BranchAdapter renders that list. Tapping a row stores the branch
 * in selectedBranch and builds a dialog whose buttons share that field and infoDialog. On Android
 * M and later, a missing location or phone permission stops the flow after the permission is
 * requested.
 */
package com.brasanor.guard.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brasanor.guard.BrasaNorActivity;
import com.brasanor.guard.R;
import com.brasanor.guard.sort.DistanceComparator;
import com.brasanor.guard.branch.BranchListParser;
import com.brasanor.guard.model.BranchInfo;
import com.brasanor.util.AlertDialogs;
import com.brasanor.util.Log;
import com.brasanor.util.PreferenceStore;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Lists the bank branches within 5 km of the position held by the host BrasaNorActivity, and opens a
 * dialog per branch with call, map and close actions. The host must be a BrasaNorActivity, because
 * several methods cast getActivity() to it.
 */
public class NearbyBankFragment extends Fragment {

    private View rootView;

    ListView branchList;
    private BranchListParser dataManager;
    private Activity activity;
    /**
     * Every branch parsed in onCreateView; filterNearbyBranches reads it but never changes it,
     * because it copies each match instead of adding the original.
     */
    List<BranchInfo> allBranches;
    /**
     * Branches within 5 km, rebuilt by filterNearbyBranches; the adapter and the row click
     * listener both index into it by list position, so they see the same order.
     */
    List<BranchInfo> nearbyBranches = new ArrayList<BranchInfo>();
    /**
     * Stay 0 until setupList copies the host activity's latitude and longitude into them.
     */
    double userLat = 0;
    double userLon = 0;

    /**
     * pos maps straight into nearbyBranches because the adapter serves that list in order. Each
     * tap builds a new dialog and reassigns infoDialog and the button fields, so the close
     * listener always acts on the latest dialog.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            selectedBranch = nearbyBranches.get(pos);
            infoDialog = new Dialog(activity);
            infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            infoDialog.setContentView(R.layout.dialog_bank_info);

            branchCallButton = (Button) infoDialog.findViewById(R.id.button4);
            // The dialog_bank_info_contacts_us string is used as a format pattern, filled with the
            // branch's opening time, and the result becomes the call button's label.
            String title = String.format(getString(R.string.dialog_bank_info_contacts_us), selectedBranch.getOpenTime());
            branchCallButton.setText(title);
            branchCallButton.setOnClickListener(branchCallListener);

            hqCallButton = (Button)infoDialog.findViewById(R.id.button5);
            hqCallButton.setOnClickListener(hqCallListener);

            mapButton = (Button)infoDialog.findViewById(R.id.button12);
            mapButton.setOnClickListener(mapListener);

            closeButton = (Button)infoDialog.findViewById(R.id.button13);
            closeButton.setOnClickListener(closeListener);

            infoDialog.dismiss();
            infoDialog.show();

        }
    };


    // 呼叫支行
    private OnClickListener branchCallListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // On M and later without CALL_PHONE, the permission is requested with code 2 and the
            // tap ends without placing a call.
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !((BrasaNorActivity) getActivity()).hasCallPhonePermission()) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 2);
                    return;
                }

                String phone = selectedBranch.getTelephone();
                // cleanPhone strips punctuation and dashes so the tel: URI carries a plain number,
                // e.g. "(02)1234-5678" becomes "0212345678".
                String telephoneNumber = cleanPhone(phone);

                Log.logVerbose("phoneNumber", telephoneNumber);
                // ACTION_CALL dials at once, which is why the CALL_PHONE check above is needed;
                // any exception, such as a SecurityException, is printed and swallowed.
                Intent phone_intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telephoneNumber));
                startActivity(phone_intent);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // 撥打固定號碼
    private OnClickListener hqCallListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {

                // Same permission gate and request code as branchCallListener.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !((BrasaNorActivity) getActivity()).hasCallPhonePermission()) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 2);
                    return;
                }

                // Fixed number that does not depend on selectedBranch; it is cleaned the same way
                // before dialing.
                String hqPhone = "(00)555-0100";
                String hqNumber = cleanPhone(hqPhone);

                Log.logVerbose("phoneNumber", hqNumber);
                Intent phone_intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + hqNumber));
                startActivity(phone_intent);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    // 啟動map
    private OnClickListener mapListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            //開啟地圖 GOOGLE MAP
            Double lat = Double.valueOf(selectedBranch.getLatitude());
            // The coordinate strings were rewritten from parsed doubles by filterNearbyBranches,
            // so they parse back to the same values that were measured.
            Double lng = Double.valueOf(selectedBranch.getLongitude());

            Log.logVerbose("itemHitLat", String.valueOf(lat));
            Log.logVerbose("itemHitLon", String.valueOf(lng));

            // Builds a geo URI that both centers on and marks the point: for 25.0 and 121.5 it
            // yields geo:25.0,121.5?q=25.0%2C121.5&z=16. Uri.encode turns the comma in the query
            // into %2C, and z=16 sets the zoom.
            String url = "geo:"+lat+","+lng;
            url += "?q=" + Uri.encode(lat+","+lng) + "&z=16";

            Uri gmmIntentUri = Uri.parse(url);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // Pinning the intent to the maps app package means a device without that app throws
            // ActivityNotFoundException, which is caught below so an alert is shown instead.
            mapIntent.setPackage("com.google.android.apps.maps");
            try {
                startActivity(mapIntent);
            } catch (Exception exception) {
                exception.printStackTrace();
                // The OK button has an empty handler, so pressing it only closes the alert.
                AlertDialog am = AlertDialogs.showAlert(getActivity(), "", getString(R.string.alert_message_googlemap_empty), false);
                am.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alert_button_ok), new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int whichButton){}
                });
                am.show();
            }
        }
    };

    // 關閉指定支行訊息
    private OnClickListener closeListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dismisses the dialog from the most recent row tap, since infoDialog is reassigned on
            // each tap.
            infoDialog.dismiss();
        }
    };


    /**
     * Returns p with the listed ASCII and full-width punctuation removed, its ends trimmed and
     * every dash dropped; inner spaces and digits stay. Example: "(02) 1234-5678" becomes "02
     * 12345678". The fallback that returns p unchanged runs only if the constant pattern fails to
     * compile. A null p throws NullPointerException from matcher.
     */
    String cleanPhone(String p) {
        String result = "";
        String regEx="[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
        Pattern pText = null;
        try {
            pText = Pattern.compile(regEx);
            Matcher mText = pText.matcher(p);
            String text = mText.replaceAll("");
            text = text.trim();
            result = text.replace("-", "");
            return result;
        } catch(PatternSyntaxException pse) {
            pse.printStackTrace();
        }
        return p;
    }

    /**
     * Fills nearbyBranches with copies of the branches whose straight-line distance from
     * userLat/userLon is under 5000 m, then orders them with DistanceComparator. Each copy stores
     * its distance in meters as its status string, which BranchAdapter later formats. A null or
     * empty allBranches returns before the clear, so the previous contents stay.
     */
    private void filterNearbyBranches() {
        Double rlat = 0.0;
        Double rlng = 0.0;
        String name = "";
        String add = "";
        String no = "";
        String open = "";
        String tel = "";
        // distanceBetween writes the distance in meters into results[0]; with a one-slot array no
        // bearings are written.
        float[] results = new float[1];
        if(allBranches == null || allBranches.size() == 0) {
            return;
        }
        // A view created again (Back to this fragment) must not add every branch a second time.
        nearbyBranches.clear();
        for(BranchInfo branch : allBranches) {
            // A coordinate string that is not a number throws NumberFormatException, which
            // propagates out of this method and out of onCreateView.
            rlat = Double.valueOf(branch.getLatitude());
            rlng = Double.valueOf(branch.getLongitude());
            name = branch.getOrgName();
            add = branch.getAddress();
            open = branch.getOpenTime();
            no = branch.getOrgNo();
            tel = branch.getTelephone();
            Location.distanceBetween(userLat, userLon, rlat, rlng, results);
            // The test is strictly under 5 km, so a branch at exactly 5000.0 m is left out.
            if(results[0] < 5000) {
                BranchInfo info = new BranchInfo();
                info.setOrgName(name);
                info.setAddress(add);
                info.setOpenTime(open);
                info.setTelephone(tel);
                info.setOrgNo(no);
                // Status holds the distance, e.g. 1234.5 m is stored as "1234.5"; because this is
                // a copy, the branches in allBranches keep their own status.
                info.setStatus(String.valueOf(results[0]));
                // Coordinates are rewritten from the parsed doubles, so "25.030" is stored as
                // "25.03".
                info.setLatitude(String.valueOf(rlat));
                info.setLongitude(String.valueOf(rlng));

                info.setEnglishAddress(branch.getEnglishAddress());

                info.setEnglishName(branch.getEnglishName());

                nearbyBranches.add(info);

                Log.logVerbose("name", name);
                Log.logVerbose("add", add);
                Log.logVerbose("no", no);
                Log.logVerbose("open", open);
                Log.logVerbose("tel", tel);
                Log.logVerbose("rlat", String.valueOf(rlat));
                Log.logVerbose("rlng", String.valueOf(rlng));
            }

        }

        // Sorting happens once, after the loop, so the adapter and the click listener both read
        // the same final order.
        Collections.sort(nearbyBranches, new DistanceComparator());

    }

    /**
     * Reads the host's coordinates, filters the branches, and attaches a new adapter and the click
     * listener. Without fine location on M and later, it requests that permission with code 1 and
     * returns before any adapter is set, so this view's list stays empty.
     */
    private void setupList() {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && ! ((BrasaNorActivity) getActivity()).hasFineLocationPermission()) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            return;
        }

        // 取得定位資料(經緯度)

        this.userLat = ((BrasaNorActivity)this.getActivity()).latitude;
        this.userLon = ((BrasaNorActivity)this.getActivity()).longitude;

        // 取得網路狀態
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        manager.getActiveNetworkInfo();

        // 支行資訊更新
        this.filterNearbyBranches();
        // The adapter reads nearbyBranches directly instead of holding its own copy.
        BranchAdapter adapter = new BranchAdapter(activity);
        branchList.setAdapter(adapter);
        branchList.setOnItemClickListener(itemClickListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        this.rootView = inflater.inflate(R.layout.fragment_near_bank, container, false);

        branchList = (ListView) this.rootView.findViewById(R.id.listView);

        // Cached because the listeners and the adapter use it after the view has been built.
        this.activity = this.getActivity();

        // 取得支行資料(全部)
        this.dataManager = ((BrasaNorActivity) activity).getBankDataHolder();
        // May yield an empty list; filterNearbyBranches returns early on it.
        allBranches = this.dataManager.parseBranches(PreferenceStore.getLottery(this.getActivity()));

        // 設定支行
        this.setupList();

        return rootView;
    }

    // 支行列表
    public class BranchAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public BranchAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            if(nearbyBranches != null)
                return nearbyBranches.size();
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return nearbyBranches.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a new row on every call instead of reusing convertView, and fills it from
         * nearbyBranches at position. Only the exact language code "en" switches the name and
         * address to their English fields; any other locale shows the original ones.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = inflater.inflate(R.layout.listview_location_item, null);

            // Get current locale language
            String langID = activity.getResources().getConfiguration().locale.getLanguage();
            String strMatch = "en";

            TextView textName = ((TextView) convertView.findViewById(R.id.BRANCH_NAME));
            TextView textAdd = ((TextView) convertView.findViewById(R.id.BRANCH_ADDRESS));
            String strAdd = "";
            if(langID.equals(strMatch)){
                textName.setText(nearbyBranches.get(position).getEnglishName());
                strAdd = nearbyBranches.get(position).getEnglishAddress();
            } else {
                textName.setText(nearbyBranches.get(position).getOrgName());
                strAdd = nearbyBranches.get(position).getAddress();
            }
            textAdd.setText(strAdd);

            ((TextView) convertView.findViewById(R.id.BRANCH_NO)).setText(nearbyBranches.get(position).getOrgNo());
            ((TextView) convertView.findViewById(R.id.BRANCH_PHONE)).setText(nearbyBranches.get(position).getTelephone());

            TextView text = ((TextView) convertView.findViewById(R.id.KM));

            String meters = nearbyBranches.get(position).getStatus();

            // The distance in meters is shown in kilometers with at most two decimals: "1234.5"
            // becomes 1.2345 and is printed as "1.23" followed by the kilometer string. A status
            // of exactly "0" leaves the KM view as inflated.
            if (!"0".equals(meters)) {
                DecimalFormat df = new DecimalFormat("#.##");
                text.setText(df.format(Double.valueOf(meters)/1000) + getString(R.string.kilometer));
            }

            return convertView;
        }


    }
    /**
     * These buttons and selectedBranch are reassigned on each row tap, and the dialog listeners
     * read selectedBranch, so they act on the branch tapped last.
     */
    private Button branchCallButton;
    private Button hqCallButton;
    private Button mapButton;
    private Button closeButton;

    private BranchInfo selectedBranch;
    Dialog infoDialog;
}
