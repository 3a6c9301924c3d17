// Stand-in for android.support.v4.app.FragmentManager (support library support-fragment): the activity's
// framework FragmentManager, as FragmentPagerAdapter uses it.
package android.support.v4.app;

public class FragmentManager {
    final android.app.FragmentManager fragments;

    public FragmentManager(android.app.FragmentManager fragments) {
        this.fragments = fragments;
    }
}
