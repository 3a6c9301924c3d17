// Stand-in for android.support.v4.app.FragmentPagerAdapter (support library support-fragment), which the
// app names android.support.v4.a.r: a(int) = getItem, b() = getCount. As in the library, each page's
// fragment goes into the pager's view (the pager needs an id) under the tag
// "android:switcher:<pager id>:<position>"; a fragment the framework restored under that tag is
// replaced by the one getItem gives now, so the pages the activity just built are the ones shown.
package android.support.v4.a;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

public abstract class r {
    private final n fragmentManager;
    private FragmentTransaction pending;

    public r(n fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /** getItem(position): the fragment of that page. */
    public abstract i a(int position);

    /** getCount(). */
    public abstract int b();

    /** Adds the page's fragment to the pager; the transaction runs in finishUpdate. */
    public Object instantiateItem(ViewGroup container, int position) {
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
        if (pending == null) {
            pending = fragmentManager.fragments.beginTransaction();
        }
        String name = "android:switcher:" + container.getId() + ":" + position;
        i page = a(position);
        Fragment restored = fragmentManager.fragments.findFragmentByTag(name);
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
        return ((Fragment) object).getView() == view;
    }
}
