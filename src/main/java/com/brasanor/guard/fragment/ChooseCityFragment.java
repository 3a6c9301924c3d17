/*
 * Shows the city names from the citys string array and, when one is tapped, replaces itself with
 * an AllBankFragment filtered to that city. onCreateView finds the list view before setupCityList
 * loads the array and attaches the adapter and click listener. The replacement goes onto the back
 * stack, so Back returns to this list.
 */
package com.brasanor.guard.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brasanor.guard.R;

public class ChooseCityFragment extends Fragment{

    private View rootView;
    private Activity hostActivity;

    /**
     * Filled from resources in setupCityList; the adapter reports zero rows while it is still
     * null.
     */
    String[] cities = null;
    ListView cityListView;

    /**
     * Needs cityListView to be found already, so it is called from onCreateView after the lookup.
     */
    private void setupCityList(){

        hostActivity = getActivity();
        cities = hostActivity.getResources().getStringArray(R.array.citys);
        CityAdapter adapter = new CityAdapter(hostActivity);
        cityListView.setAdapter(adapter);
        cityListView.setOnItemClickListener(cityClickListener);

    }

    public class CityAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public CityAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            if( cities != null)
                return cities.length;
            else
                return  0;
        }

        @Override
        public Object getItem(int position) {
            return cities[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a new row on every call and shows the city name at that position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = this.inflater.inflate(R.layout.choose_city_fragment_item, null);

            TextView cityName = (TextView) view.findViewById(R.id.chooseCityItem);
            cityName.setText(cities[position]);

            return view;
        }
    }

    /**
     * Swaps the content of the brasanor_fragment container for the new fragment with fade
     * animations; addToBackStack keeps this fragment so Back restores it.
     */
    private void replaceFragment(Fragment newfragment) {
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction()
                .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                .replace(R.id.brasanor_fragment, newfragment)
                .addToBackStack(null)
                .commit();
    }

    private AdapterView.OnItemClickListener cityClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The row text is handed to AllBankFragment before the transaction, so its
            // onCreateView already has the city when it loads branches.
            String item = parent.getItemAtPosition(position).toString();

            AllBankFragment newFragment = new AllBankFragment();
            newFragment.setCityName(item);

            replaceFragment(newFragment);

        }

    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_choose_city, container, false);
        cityListView = (ListView) rootView.findViewById(R.id.listView7);
        setupCityList();

        return rootView;
    }
}
