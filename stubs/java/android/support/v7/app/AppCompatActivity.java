// Stand-in for android.support.v7.app.AppCompatActivity (support library appcompat-v7), which the app
// also names android.support.v7.app.c: a framework Activity whose support fragment manager hands the
// work to the framework's FragmentManager.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.a.n;

public class AppCompatActivity extends Activity {
    private n supportFragmentManager;

    public n getSupportFragmentManager() {
        if (supportFragmentManager == null) {
            supportFragmentManager = new n(getFragmentManager());
        }
        return supportFragmentManager;
    }
}
