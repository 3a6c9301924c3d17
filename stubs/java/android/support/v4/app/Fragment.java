// Stand-in for android.support.v4.app.Fragment (support library support-fragment). The framework Fragment
// does the work; the framework FragmentManager behind FragmentManager runs its lifecycle.
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
