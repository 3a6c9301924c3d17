// Stand-in for android.support.v4.view.ViewPager (support library support-core-ui): a ViewGroup that
// lays its adapter's pages side by side, shows one page at a time and moves between them by
// setCurrentItem or a horizontal swipe. It takes the app's FragmentPagerAdapter and creates every
// page when the adapter is set (the library keeps only the current page and its neighbours; the app's
// pager has three pages). It moves without the library's scroll animation.
package android.support.v4.view;

import android.content.Context;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages sit side by side, one content width apart, and the pager shows a page by scrolling itself
 * to that page's index times the width.
 */
public class ViewPager extends ViewGroup {
    private FragmentPagerAdapter adapter;
    private final List<Object> items = new ArrayList<Object>();
    private int currentItem;

    private final int touchSlop;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX;
    private float lastX;
    private boolean dragging;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        // The library reads getScaledPagingTouchSlop, twice this plain touch slop, so a drag
        // starts after less movement here.
        touchSlop = configuration.getScaledTouchSlop();
        // The library's fling threshold is a fixed 400 dp per second scaled by density, not the
        // system minimum fling velocity used here.
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void setAdapter(FragmentPagerAdapter adapter) {
        this.adapter = adapter;
        // Unlike the library, replacing an adapter here calls no destroyItem on the old adapter's
        // pages.
        items.clear();
        currentItem = 0;
        if (adapter != null) {
            for (int position = 0; position < adapter.getCount(); position++) {
                // The library brackets instantiateItem between startUpdate and finishUpdate and
                // calls setPrimaryItem for the current page, but this stub never calls startUpdate
                // or setPrimaryItem.
                items.add(adapter.instantiateItem(this, position));
            }
            adapter.finishUpdate(this);
        }
        requestLayout();
    }

    public FragmentPagerAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int item) {
        currentItem = Math.max(0, Math.min(item, items.size() - 1));
        scrollTo(currentItem * pageWidth(), 0);
    }

    private int pageWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int positionOf(View child) {
        for (int position = 0; position < items.size(); position++) {
            if (adapter.isViewFromObject(child, items.get(position))) {
                return position;
            }
        }
        return -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(height, 0), MeasureSpec.EXACTLY);
        for (int index = 0; index < getChildCount(); index++) {
            getChildAt(index).measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l - getPaddingLeft() - getPaddingRight();
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            int position = positionOf(child);
            if (position < 0) {
                continue;
            }
            int left = getPaddingLeft() + position * width;
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
        }
        scrollTo(currentItem * width, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                trackMove(ev);
                if (!dragging && items.size() > 1 && Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                return dragging;
            default:
                stopTracking();
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no adapter or no pages, the library's onTouchEvent returns false, while this one
        // consumes every event.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                trackMove(ev);
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    int maxScroll = Math.max(0, (items.size() - 1) * pageWidth());
                    int x = Math.round(getScrollX() + lastX - ev.getX());
                    scrollTo(Math.max(0, Math.min(x, maxScroll)), 0);
                }
                lastX = ev.getX();
                return true;
            case MotionEvent.ACTION_UP:
                trackMove(ev);
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = velocityTracker.getXVelocity();
                    float distance = downX - ev.getX();
                    int target = currentItem;
                    if (distance > pageWidth() / 3f || (distance > 0 && velocity < -minFlingVelocity)) {
                        target++;
                    } else if (-distance > pageWidth() / 3f || (distance < 0 && velocity > minFlingVelocity)) {
                        target--;
                    }
                    setCurrentItem(target);
                }
                stopTracking();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    setCurrentItem(currentItem);
                }
                stopTracking();
                return true;
            default:
                return true;
        }
    }

    private void startTracking(MotionEvent ev) {
        downX = lastX = ev.getX();
        dragging = false;
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.clear();
        velocityTracker.addMovement(ev);
    }

    private void trackMove(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    private void stopTracking() {
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
