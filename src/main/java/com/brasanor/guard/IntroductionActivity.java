/*
 * Shows a three-page swipe introduction. The finish button on the last page opens BrasaNorActivity
 * and closes this activity. initPages builds the fragments, gives the third one the finish
 * listener, and hands the list to IntroPagerAdapter on the ViewPager. onResume applies the stored
 * screenshot setting.
 */
package com.brasanor.guard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.brasanor.guard.intro.GuideFragmentA;
import com.brasanor.guard.intro.GuideFragmentB;
import com.brasanor.guard.intro.GuideFragmentC;
import com.brasanor.util.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

public class IntroductionActivity extends AppCompatActivity {
    //viewPager
    private ViewPager viewPager;
    //List for ViewPager data
    private List<Fragment> pages = new ArrayList<Fragment>();
    //Pages for ViewPager
    private GuideFragmentA firstPage;
    private GuideFragmentB secondPage;
    private GuideFragmentC thirdPage;


    /**
     * Called from onCreate after setContentView, so the ViewPager lookup finds the inflated view.
     * The order in which pages are added to the list is the swipe order.
     */
    private void initPages(){
        firstPage = new GuideFragmentA();
        firstPage.initView();
        secondPage = new GuideFragmentB();
        secondPage.initView();

        thirdPage = new GuideFragmentC();
        thirdPage.initView();
        // Only the last page gets the finish listener, so the user leaves the introduction from
        // there.
        thirdPage.setFinishClickListener(finishClickListener);

        pages.add(firstPage);
        pages.add(secondPage);
        pages.add(thirdPage);

        IntroPagerAdapter pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager(), pages);
        viewPager = (ViewPager) findViewById(R.id.id_viewPager);
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Serves pages straight from the given list. The constructor keeps that list object itself, so
     * the adapter and the activity's pages field hold the same list.
     */
    public class IntroPagerAdapter extends FragmentPagerAdapter {
        List<Fragment> fragments = new ArrayList<Fragment>();

        public IntroPagerAdapter(FragmentManager fragmentManager,List<Fragment> fragmentList) {
            super(fragmentManager);
            fragments = fragmentList;
        }

        // page at the given position
        @Override
        public Fragment getItem(int position) {

            // position runs from 0 to getCount() - 1.
            return fragments.get(position );
        }

        // number of pages
        @Override
        public int getCount() {
            // Three after initPages, so positions run from 0 to 2.
            return fragments.size();
        }
    }


    /**
     * Opens BrasaNorActivity with an empty extras bundle and finishes, so Back from there does not
     * reopen the introduction.
     */
    private View.OnClickListener finishClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            Intent intent = new Intent(IntroductionActivity.this, BrasaNorActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }
    };


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduction);

        initPages();
    }
    // allow or block screenshots depending on the stored setting
    @Override
    protected void onResume(){
        super.onResume();
        Window window = this.getWindow();
        // Only "1" allows screenshots; any other stored value sets FLAG_SECURE.
        if (PreferenceStore.getScreenshot(this).equals("1")){
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }else {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

}
