// Stand-in for android.support.v4.app.FragmentPagerAdapter (support library support-fragment). As in the
// library, each page's fragment goes into the pager's view (the pager needs an id) under the tag
// "android:switcher:<pager id>:<position>"; a fragment the framework restored under that tag is
// replaced by the one getItem gives now, so the pages the activity just built are the ones shown.
package android.support.v4.app;

import android.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter {
    private final FragmentManager fragmentManager;
    private FragmentTransaction pending;

    public FragmentPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /** The fragment of the page at position. */
    public abstract Fragment getItem(int position);

    public abstract int getCount();

    /** Adds the page's fragment to the pager; the transaction runs in finishUpdate. */
    public Object instantiateItem(ViewGroup container, int position) {
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
        if (pending == null) {
            pending = fragmentManager.fragments.beginTransaction();
        }
        String name = "android:switcher:" + container.getId() + ":" + position;
        Fragment page = getItem(position);
        android.app.Fragment restored = fragmentManager.fragments.findFragmentByTag(name);
        if (restored != null && restored != page) {
            pending.remove(restored);
        }
        if (!page.isAdded()) {
            pending.add(container.getId(), page, name);
        }
        return page;
    }

    public void finishUpdate(ViewGroup container) {
        if (pending != null) {
            pending.commitNowAllowingStateLoss();
            pending = null;
        }
    }

    public boolean isViewFromObject(View view, Object object) {
        return ((android.app.Fragment) object).getView() == view;
    }
}
