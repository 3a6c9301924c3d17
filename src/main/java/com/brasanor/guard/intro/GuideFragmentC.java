/*
 * Builds the last introduction page. GuidePage's onCreateView lays out the title and text that
 * initView set, then calls addActions, which this page overrides to add a full-width start button
 * wired to the stored listener.
 */
package com.brasanor.guard.intro;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brasanor.guard.R;

/**
 * Last introduction page: counter withdrawal and branches, and the button that leaves the
 * introduction through the listener IntroductionActivity hands over.
 */
public class GuideFragmentC extends GuidePage {
    /**
     * Read only once, in addActions when the views are built, so a listener set after that never
     * reaches the button; null leaves the button doing nothing on click.
     */
    private View.OnClickListener finishClickListener;

    @Override
    public void initView() {
        setContent("臨櫃提款與分行查詢", "臨櫃提款時出示交易的 QR Code 即可辦理，也可查詢您附近或各縣市的分行。");
    }

    public void setFinishClickListener(View.OnClickListener listener) {
        finishClickListener = listener;
    }

    @Override
    protected void addActions(LinearLayout page) {
        Context context = page.getContext();
        Button start = new Button(context);
        start.setText("開始使用");
        start.setTextColor(Color.WHITE);
        start.setBackgroundResource(R.drawable.button_primary);
        start.setOnClickListener(finishClickListener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // 48 dp converted to pixels by the display density, e.g. 96 px at density 2.0.
        params.topMargin = dp(context, 48);
        page.addView(start, params);
    }
}
