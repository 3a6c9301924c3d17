/*
 * Lists bank branches for one city or for all cities, nearest first, and opens a detail dialog
 * with call, hotline, map and close buttons for a tapped branch. onCreateView inflates the layout
 * and calls loadBanks, which parses the branches from data kept in PreferenceStore, reads the
 * user's position from BrasaNorActivity and calls computeDistances to build the sorted
 * banksWithDistance list that BankListAdapter draws. The item click listener stores the tapped
 * branch in selectedBank and builds bankInfoDialog, and the button listeners read selectedBank, so
 * they only act after a tap. setCityName has to be called before the view is created, because
 * cityName is read only inside loadBanks.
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
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brasanor.guard.BrasaNorActivity;
import com.brasanor.guard.R;
import com.brasanor.guard.branch.BranchListParser;
import com.brasanor.guard.model.BranchInfo;
import com.brasanor.guard.sort.DistanceComparator;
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

public class AllBankFragment extends Fragment {

    private View rootView;
    private Activity hostActivity;

    private BranchListParser bankLoader;

    /**
     * Set through setCityName. A value that is null, empty or equal to either of the two labels
     * compared in loadBanks loads every branch instead of filtering.
     */
    private String cityName;
    /**
     * Holds the parsed branches; computeDistances replaces it with a copy of the sorted list, so
     * its positions match the adapter rows that onItemClick indexes.
     */
    List<BranchInfo> banks = new ArrayList<>();
    private ListView bankListView;
    /**
     * Branch from the most recent row tap; the dial and map listeners read it.
     */
    private BranchInfo selectedBank;
    Dialog bankInfoDialog;
    /**
     * Copies of the branches with the distance in meters stored as a string in status, sorted
     * ascending; this is the list the adapter shows.
     */
    List<BranchInfo> banksWithDistance = new ArrayList<>();
    /**
     * Both stay 0.0 until loadBanks reads the activity's position; a latitude of 0.0 or -1 makes
     * every distance be stored as "0", which hides the kilometre text.
     */
    double userLatitude = 0.0;
    double userLongitude = 0.0;

    /**
     * Runs from onCreateView, so rootView is already inflated. On Android 6.0 and later without
     * fine location permission it requests that permission with request code 1 and returns before
     * distances are computed, so no adapter is attached to the list for this view; earlier
     * versions read the position without asking.
     */
    private void loadBanks() {
        // hostActivity is set first because the permission request, the adapter and the dialogs
        // all use it.
        hostActivity = getActivity();
        bankLoader = new BranchListParser();
        // Example: cityName null, "" or "All City" calls parseBranches on the stored data; any
        // other name calls filterBranches with that name.
        banks = (cityName==null || cityName.equals("") || cityName.equals("全部縣市") || cityName.equals("All City")  )? bankLoader.parseBranches(PreferenceStore.getLottery(getActivity())): bankLoader.filterBranches(cityName, PreferenceStore.getLottery(getActivity()));

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //Build.VERSION_CODES.M 为 6.0
            //判断是否已获得授权
            if(((BrasaNorActivity)getActivity()).hasFineLocationPermission())
            {
                //已授权
                userLatitude = ((BrasaNorActivity)getActivity()).latitude;
                userLongitude = ((BrasaNorActivity)getActivity()).longitude;
            }else{
                //未授权，申请授权
                android.support.v4.app.ActivityCompat.requestPermissions(hostActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                return;
            }
        }else{
            userLatitude = ((BrasaNorActivity)getActivity()).latitude;
            userLongitude = ((BrasaNorActivity)getActivity()).longitude;
        }
        ConnectivityManager manager = (ConnectivityManager)hostActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        manager.getActiveNetworkInfo();

        // Must follow the coordinate reads above, since every distance is measured from
        // userLatitude and userLongitude.
        computeDistances();

        //获取页面控件
        bankListView = (ListView) rootView.findViewById(R.id.fragment_all_bank_listview);
        // The adapter reads banksWithDistance directly, so that list has to be filled before the
        // list view draws.
        BankListAdapter adapter = new BankListAdapter(hostActivity);
        bankListView.setAdapter(adapter);
        bankListView.setOnItemClickListener(itemClickListener);
    }

    /**
     * Builds one BranchInfo copy per parsed branch, carrying the straight-line distance from the
     * user in meters, then sorts the copies by that distance and makes banks a copy of the result.
     * When banks is null or empty nothing runs and banksWithDistance keeps its earlier contents.
     */
    private void computeDistances(){ //算距離
        // Location.distanceBetween writes the distance in meters into index 0; the same array is
        // reused for every branch.
        float[] result = new float[1];
        if(banks!=null && banks.size()!=0){
            // A view created again (Back to this fragment) must not add every branch a second time.
            banksWithDistance.clear();

            for(BranchInfo bank: banks){
                // Coordinates are stored as strings; text that is not a number throws
                // NumberFormatException here and stops the whole load.
                Double rlat = Double.valueOf(bank.getLatitude());
                Double rlng =  Double.valueOf(bank.getLongitude());
                String name = bank.getOrgName();
                String add = bank.getAddress();
                String open = bank.getOpenTime();
                String no = bank.getOrgNo();
                String tel = bank.getTelephone();

                Log.logVerbose("rlat", String.valueOf(rlat));
                Log.logVerbose("rlng", String.valueOf(rlng));

                Location.distanceBetween(userLatitude, userLongitude, rlat, rlng, result);

                BranchInfo bankWithDistance = new BranchInfo();
                bankWithDistance.setOrgName(name);
                bankWithDistance.setAddress(add);
                bankWithDistance.setOpenTime(open);
                bankWithDistance.setTelephone(tel);
                bankWithDistance.setOrgNo(no);
                // The status field carries the distance. Example: with userLatitude 0.0 every
                // branch gets "0"; otherwise a result of 1534.2 m is stored as "1534.2".
                bankWithDistance.setStatus(((0.0 == userLatitude) || (-1 == userLatitude))? "0" :String.valueOf(result[0]));
                bankWithDistance.setLatitude(String.valueOf(rlat));
                bankWithDistance.setLongitude(String.valueOf(rlng));
                //English
                bankWithDistance.setEnglishAddress(bank.getEnglishAddress());
                bankWithDistance.setEnglishName(bank.getEnglishName());

                banksWithDistance.add(bankWithDistance);

                Log.logVerbose("allBankFragment", "name =  "+name);
                Log.logVerbose("allBankFragment", "add ="+add);
                Log.logVerbose("allBankFragment", "no ="+no);
                Log.logVerbose("allBankFragment", "open ="+open);
                Log.logVerbose("allBankFragment", "tel ="+tel);
                Log.logVerbose("allBankFragment", "rlat ="+rlat);
                Log.logVerbose("allBankFragment", "rlng ="+rlng);
                Log.logVerbose("allBankFragment", "km ="+ String.valueOf(result[0]));
            }
            // DistanceComparator parses status as a number, so the nearest branch comes first;
            // when every status is "0" the stable sort keeps the parsed order.
            Collections.sort(banksWithDistance, new DistanceComparator());
            // banks becomes a copy of the sorted list so that a tapped row position picks the same
            // branch in both lists.
            banks = new ArrayList<>(banksWithDistance);
        }
    }

    /**
     * Draws one row per entry of banksWithDistance and inflates a new row view on every getView
     * call.
     */
    public class BankListAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public BankListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            if (AllBankFragment.this.banksWithDistance != null)
                return AllBankFragment.this.banksWithDistance.size();
            else
                return 0;
        }

        @Override
        public Object getItem(int position) {
            return AllBankFragment.this.banksWithDistance.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = this.inflater.inflate(R.layout.listview_location_item, null);
            // The UI language decides which name and address fields are shown.
            String language = AllBankFragment.this.hostActivity.getResources().getConfiguration().locale.getLanguage();

            TextView name = (TextView) view.findViewById(R.id.BRANCH_NAME);
            TextView address = (TextView) view.findViewById(R.id.BRANCH_ADDRESS);
            String address_s;
            // For English, the name comes from englishName and the address from englishAddress. Any
            // other language uses orgName and address.
            if(language.equals("en")){
                name.setText(AllBankFragment.this.banksWithDistance.get(position).getEnglishName());
                address_s = AllBankFragment.this.banksWithDistance.get(position).getEnglishAddress();
            }else{
                name.setText(AllBankFragment.this.banksWithDistance.get(position).getOrgName());
                address_s = AllBankFragment.this.banksWithDistance.get(position).getAddress();
            }
            address.setText(address_s);

            ((TextView) view.findViewById(R.id.BRANCH_NO)).setText(AllBankFragment.this.banksWithDistance.get(position).getOrgNo());
            ((TextView) view.findViewById(R.id.BRANCH_PHONE)).setText(AllBankFragment.this.banksWithDistance.get(position).getTelephone());
            TextView km = (TextView) view.findViewById(R.id.KM);
            // Distance in meters as stored by computeDistances, or "0" when no position was known.
            String meters = AllBankFragment.this.banksWithDistance.get(position).getStatus();

            // Example: "1534.2" gives 1534.2 / 1000 = 1.5342, formatted with "#.##" as "1.53"
            // followed by the kilometre string; for "0" the km text is not set at all.
            if(!("0".equals(meters))){
                km.setText(new DecimalFormat("#.##").format(Double.valueOf(meters)/1000)+getString(R.string.kilometer));
            }


            return view;
        }
    }

    /**
     * Builds a new detail dialog on each row tap and stores its four buttons in the fields below.
     * The tapped position indexes banks, which lines up with the shown rows only because
     * computeDistances replaced banks with the sorted copy.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            //取得點到的那個物件

            selectedBank = banks.get(position);


            bankInfoDialog = new Dialog(hostActivity);
            bankInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            bankInfoDialog.setContentView(R.layout.dialog_bank_info);

            //撥打電話按鈕
            contactUsButton = (Button) bankInfoDialog.findViewById(R.id.button4);
            // The button label is the contact string with the branch's opening time filled into
            // its format.
            contactUsButton.setText(String.format(getString(R.string.dialog_bank_info_contacts_us), selectedBank.getOpenTime()));

            contactUsButton.setOnClickListener(dialClickListener);

            //總機按鈕
            hotlineButton = (Button) bankInfoDialog.findViewById(R.id.button5);
            hotlineButton.setOnClickListener(hotlineClickListener);

            //導航按鈕
            navigateButton = (Button) bankInfoDialog.findViewById(R.id.button12);
            navigateButton.setOnClickListener(mapClickListener);

            //確認離開
            dismissButton = (Button) bankInfoDialog.findViewById(R.id.button13);
            dismissButton.setOnClickListener(dismissClickListener);

            bankInfoDialog.dismiss();
            bankInfoDialog.show();
        }

    };

    /**
     * Set by onItemClick from the latest dialog; every tap replaces them.
     */
    Button contactUsButton;
    Button hotlineButton;
    Button navigateButton;
    Button dismissButton;

    /**
     * Dials the selected branch's number directly with ACTION_CALL. On Android 6.0 and later
     * without call permission it only requests it with request code 2 and returns; nothing here
     * retries the call after the permission is granted.
     */
    private View.OnClickListener dialClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            try {
                // Permission to call
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //Build.VERSION_CODES.M 为 6.0
                    //判断是否已获得授权
                    if(!((BrasaNorActivity)getActivity()).hasCallPhonePermission()) {
                        //未授权，申请授权
                        android.support.v4.app.ActivityCompat.requestPermissions(hostActivity, new String[]{Manifest.permission.CALL_PHONE}, 2);
                        return;
                    }
                }

                String phoneNumber = selectedBank.getTelephone();
                phoneNumber = cleanPhoneNumber(phoneNumber);
                Log.logVerbose("phoneNumber", phoneNumber);
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                startActivity(intent);

            } catch (Exception e) {
                // Any failure, such as a null number, a missing call permission or no app to
                // handle the call, is only printed, and the tap does nothing else.
                e.printStackTrace();
            }

        }
    };

    /**
     * Switchboard number dialled by the hotline button; it is the same for every branch.
     */
    private String hotlineNumber = "(02)555-0100";

    /**
     * Same permission check and call flow as dialClickListener, but it dials hotlineNumber instead
     * of the branch's own number.
     */
    private View.OnClickListener hotlineClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //Build.VERSION_CODES.M 为 6.0
                    //判断是否已获得授权
                    if(!((BrasaNorActivity)getActivity()).hasCallPhonePermission()) {
                        //未授权，申请授权
                        android.support.v4.app.ActivityCompat.requestPermissions(hostActivity, new String[]{Manifest.permission.CALL_PHONE}, 2);
                        return;
                    }
                }
                String phoneNumber = hotlineNumber;
                // Example: "(02)555-0100" becomes "025550100", since the pattern removes the
                // brackets and the hyphen is dropped afterwards.
                phoneNumber = cleanPhoneNumber(phoneNumber);
                Log.logVerbose("phoneNumber", phoneNumber);
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Opens the selected branch in the Google Maps app with a geo URI that centres on its
     * coordinates, searches for them as the query and uses zoom level 16.
     */
    private View.OnClickListener mapClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Double itemHitLat = Double.valueOf(selectedBank.getLatitude());
            Double itemHitLon = Double.valueOf(selectedBank.getLongitude());
            Log.logVerbose("itemHitLat", String.valueOf(itemHitLat));
            Log.logVerbose("itemHitLon", String.valueOf(itemHitLon));

            String location = "geo:" + itemHitLat + "," + itemHitLon;
            String query =  itemHitLat +","+itemHitLon;

            // Example: latitude 10.5 and longitude 20.25 give geo:10.5,20.25?q=10.5%2C20.25&z=16,
            // because Uri.encode encodes the comma in the query.
            Uri gmmIntentUri = Uri.parse(location+"?q="+Uri.encode(query)+"&z=16");
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // Limiting the intent to this package makes startActivity throw when Maps is not
            // installed, which leads to the alert below instead of another app.
            mapIntent.setPackage("com.google.android.apps.maps");

            try {
                startActivity(mapIntent);
            }
            catch (Exception e) {
                //  if Google map is not installed...下是用appcompat-v7中的alert
                e.printStackTrace();
                AlertDialog alertDialog =  AlertDialogs.showAlert(getActivity(),
                        "", getString(R.string.alert_message_googlemap_empty), false);
                // The empty listener lets the button just close the alert.
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,getString(R.string.alert_button_ok),new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
                alertDialog.show();
            }
        }
    };

    /**
     * Closes the dialog built by the most recent row tap.
     */
    private View.OnClickListener dismissClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            bankInfoDialog.dismiss();
        }
    };

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    /**
     * Removes every character in the ASCII and full-width punctuation class, trims spaces at both
     * ends (inner spaces remain), then removes the hyphens, which the class does not contain. If
     * the pattern fails to compile the number comes back unchanged; a null number throws
     * NullPointerException from matcher, which the callers' catch blocks absorb.
     */
    String cleanPhoneNumber(String phoneNumber){
        try {
            String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
            Pattern pattern = Pattern.compile(regEx);
            Matcher matcher = pattern.matcher(phoneNumber);
            String leftString = matcher.replaceAll("").trim();
            return leftString.replace("-", "");
        } catch (PatternSyntaxException e) {
            e.printStackTrace();
            return phoneNumber;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated before loadBanks, which looks up the list view inside it.
        rootView = inflater.inflate(R.layout.fragment_all_bank, container, false);
        loadBanks();
        return rootView;
    }

}
