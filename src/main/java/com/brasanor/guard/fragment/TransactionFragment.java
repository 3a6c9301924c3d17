/*
 * Shows the device's transaction list and opens a screen for the tapped entry. onCreateView
 * inflates the layout, and initViews caches the activity, the API singleton, the loading dialog
 * and the list view. Each onResume first checks the stored device ID against the API's with
 * Md5Hasher.checkMd5. On a mismatch it calls removePerso, starts LaunchActivity and finishes the
 * host. Otherwise it requests the list, parses the TxnList array into transactions, and attaches a
 * new adapter plus a click listener that routes by status.
 */
package com.brasanor.guard.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.caldavia.brasanor.api.CaldaViaBoxAPI;
import com.caldavia.brasanor.api.listener.CaldaViaBrasaNorListener;
import com.caldavia.brasanor.api.vo.Transaction;
import com.brasanor.guard.LaunchActivity;
import com.brasanor.guard.R;
import com.brasanor.guard.TransationActivity;
import com.brasanor.guard.TranscationDetailActivity;
import com.brasanor.util.JsonHelper;
import com.brasanor.util.Log;
import com.brasanor.util.MaterialDialogs;
import com.brasanor.util.Md5Hasher;
import com.brasanor.util.PreferenceStore;
import com.brasanor.util.TransactionStatusText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionFragment extends Fragment {

    private View rootView;
    private Activity activity;
    private ListView transactionList;

    /**
     * Simple class name, used as the log tag.
     */
    String tag = this.getClass().getSimpleName();

    // Alert Dialog
    private MaterialDialog progressDialog = null;
    private AlertDialog alertDialog = null;
    private AsyncTask task = null;

    /**
     * Set in initViews from CaldaViaBoxAPI.getInstance, so onResume relies on onCreateView having
     * already run.
     */
    CaldaViaBoxAPI api;
    /**
     * Replaced as a whole on each successful load; the adapter and the click listener both index
     * into it by position.
     */
    List<Transaction> transactions;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        this.rootView = inflater.inflate(R.layout.fragment_transaction, container, false);

        this.initViews();

        return rootView;
    }


    private void initViews() {
        this.activity = getActivity();

        // api config
        this.api = CaldaViaBoxAPI.getInstance();

        // Built once and reused; the request listener shows it in onBegin and dismisses it in
        // onFinish.
        progressDialog = MaterialDialogs.buildDialog(activity, this.getString(R.string.progress_message_loading)).build();

        this.transactionList = (ListView) this.rootView.findViewById(R.id.listView6);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Check device id
        String deviceID = PreferenceStore.getDeviceId(this.getActivity());
        // On a mismatch it calls removePerso and hands control to LaunchActivity; the return keeps
        // the list request from starting for a finishing activity.
        if(! Md5Hasher.checkMd5(deviceID, api.getDeviceID())) {
            api.removePerso();
            startActivity(new Intent(getActivity(), LaunchActivity.class));
            this.getActivity().finish();
            return;
        }


        // Call txnlist api
        api.getXTxnList(api.getDeviceID(), new CaldaViaBrasaNorListener() {
            @Override
            public void onBegin() {
                if(progressDialog != null) {
                    progressDialog.show();
                }
            }

            @Override
            public void onFinish() {
                if(progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onSuccess(String message) {
                Log.logVerbose(TransactionFragment.this.tag, "txnList message:" + message);

                // Pulls the TxnList value out of the response as a string, which is then parsed as
                // a JSON array.
                String resdata  = JsonHelper.optJsonString(message, "TxnList");

                JSONArray json;
                JSONObject obj;
                List<Transaction> dataList = new ArrayList();
                try {
                    json = new JSONArray(resdata);

                    // An empty array hides the list, shows the no-data message and returns before
                    // the adapter or transactions are touched, so any earlier adapter keeps its
                    // old data.
                    if(json.length() == 0) {
                        transactionList.setVisibility(View.GONE);
                        rootView.findViewById(R.id.transcation_no_data_msg).setVisibility(View.VISIBLE);
                        return;
                    } else {
                        transactionList.setVisibility(View.VISIBLE);
                    }

                    // optString returns an empty string for a missing key, so every field is
                    // non-null; an entry with no status gets "" and is routed to the detail
                    // screen.
                    for(int i = 0; i < json.length(); i++) {
                        obj = json.getJSONObject(i);
                        Transaction txn = new Transaction();
                        txn.setTxnID(obj.optString("TxnID"));
                        txn.setTxnStatus(obj.optString("TxnStatus"));
                        txn.setTxnChannel(obj.optString("TxnChannel"));
                        txn.setTxnType(obj.optString("TxnType"));
                        txn.setTxnDate(obj.optString("TxnDate"));

                        dataList.add(txn);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The adapter reads transactions directly, so this field must be set before the
                // adapter is attached.
                transactions = dataList;
                TransactionAdapter adapter = new TransactionAdapter(TransactionFragment.this.activity);
                transactionList.setAdapter(adapter);
                transactionList.setOnItemClickListener(itemClickListener);

                // Set no data message hidden
                rootView.findViewById(R.id.transcation_no_data_msg).setVisibility(View.GONE);
            }

            // A failure does nothing here, leaving the list and its visibility as they were.
            @Override
            public void onFailure(String message) {
            }
        });
    }

    /**
     * Entries with status "01" open TransationActivity and all others open
     * TranscationDetailActivity; both receive the ID under the key "TxnID".
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

            Log.logVerbose(tag, "TxnId:" + transactions.get(pos).getTxnID());

            Bundle bundleDetail = new Bundle();
            bundleDetail.putString("TxnID", transactions.get(pos).getTxnID());

            // 判別交易狀態
            Intent intent;
            if(transactions.get(pos).getTxnStatus().equals("01")){
                intent = new Intent(activity, TransationActivity.class);
            }else{
                intent = new Intent(activity, TranscationDetailActivity.class);
            }
            intent.putExtras(bundleDetail);
            startActivity(intent);
        }
    };

    // 交易列表
    public class TransactionAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public TransactionAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            if(transactions != null)
                return transactions.size();
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return transactions.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a new row on every call and fills in the channel, the date and a status label
         * that TransactionStatusText derives from the status code.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = inflater.inflate(R.layout.listview_transaction_item, null);

            ((TextView) convertView.findViewById(R.id.TXN_DATA1)).setText(transactions.get(position).getTxnChannel());
            ((TextView) convertView.findViewById(R.id.TXN_DATA2)).setText(transactions.get(position).getTxnDate());

            // txn status
            TextView status = ((TextView) convertView.findViewById(R.id.TXN_DATA3));
            status.setText(TransactionStatusText.getTxnStatusText(activity, transactions.get(position).getTxnStatus()));

            return convertView;
        }

    }
}
