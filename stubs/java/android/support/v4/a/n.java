// Stand-in for android.support.v4.app.FragmentManager (support library support-fragment), which the app
// names android.support.v4.a.n: the activity's framework FragmentManager, as the support pager adapter r
// uses it.
package android.support.v4.a;

import android.app.FragmentManager;

public class n {
    final FragmentManager fragments;

    public n(FragmentManager fragments) {
        this.fragments = fragments;
    }
}
