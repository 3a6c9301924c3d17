// Stand-in for android.support.v4.app.Fragment (support library support-fragment), which the app names
// android.support.v4.a.i. The framework Fragment does the work; the framework FragmentManager behind
// n runs its lifecycle.
package android.support.v4.a;

public class i extends android.app.Fragment {
}
