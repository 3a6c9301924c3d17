package com.brasanor.guard.intro;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasanor.guard.R;

/**
 * What the three introduction pages share: a title and a short text, centred, built in code. Each
 * page's initView() sets them before the pager adds the page; the views are made when it does.
 */
abstract class GuidePage extends Fragment {
    private String title = "";
    private String text = "";

    /** Sets what the page shows. */
    public abstract void initView();

    protected void setContent(String title, String text) {
        this.title = title;
        this.text = text;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        int padding = dp(context, 32);
        page.setPadding(padding, padding, padding, padding);

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(context.getColor(R.color.brasanor_red));
        titleView.setGravity(Gravity.CENTER);
        page.addView(titleView);

        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setTextColor(context.getColor(R.color.textPrimary));
        textView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = dp(context, 16);
        page.addView(textView, textParams);

        addActions(page);
        return page;
    }

    /** Lets a page add what follows its text. */
    protected void addActions(LinearLayout page) {
    }

    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
