/*
 * One Robolectric test drives the introduction pager with synthetic touch events. swipeLeft drags
 * from the right edge to the left edge and flushes the looper so the page can settle. pageShown
 * then picks the page whose left edge lines up with the pager's scroll position, and buttonOf
 * searches that page depth-first for its first Button. The test finally clicks the last page's
 * button and checks that the main screen is started and the introduction finishes.
 */
package com.brasanor.guard;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * All three pages exist as pager children at once, which is what lets the test count them and find
 * the shown one by position.
 */
@RunWith(RobolectricTestRunner.class)
public class IntroductionActivityTest {

    /** Three pages; swiping reaches the last one, whose button opens BrasaNorActivity. */
    @Test
    public void swipesThroughThreePagesAndTheLastButtonOpensTheMainScreen() {
        IntroductionActivity activity = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.id_viewPager);
        assertEquals(3, pager.getChildCount());
        // The first page carries no button at all.
        assertNull(buttonOf(pager.getChildAt(0)));

        swipeLeft(pager);
        swipeLeft(pager);
        assertEquals(2, pager.getCurrentItem());
        // The page is found by its position, since the child index says nothing about which page
        // is on screen.
        View shown = pageShown(pager);
        Button start = buttonOf(shown);
        assertEquals("開始使用", start.getText().toString());

        start.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrasaNorActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private static void swipeLeft(ViewPager pager) {
        float y = pager.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // For a width W: down at 0.9W, then eight moves at 0.8W, 0.7W and so on to 0.1W, each 40
        // ms apart, and up at 0.1W after 400 ms, a leftward drag of 0.8W.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pager.getWidth() * 0.9f, y, 0));
        for (int step = 1; step <= 8; step++) {
            float x = pager.getWidth() * (0.9f - 0.1f * step);
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * step, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, pager.getWidth() * 0.1f, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View pageShown(ViewPager pager) {
        for (int index = 0; index < pager.getChildCount(); index++) {
            View page = pager.getChildAt(index);
            // The width check skips pages that have not been laid out yet.
            if (page.getLeft() == pager.getScrollX() && page.getWidth() > 0) {
                return page;
            }
        }
        throw new AssertionError("no page in view");
    }

    /**
     * Depth-first search for the first Button in the view or below it; returns null when there is
     * none.
     */
    private static Button buttonOf(View view) {
        if (view instanceof Button) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                Button button = buttonOf(((ViewGroup) view).getChildAt(index));
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }
}
