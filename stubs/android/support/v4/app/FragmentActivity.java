/*
 * Stand-in for the Android support library's FragmentActivity (no registry here serves the support
 * library): an Activity that keeps the custom non-configuration instance hook.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * Returns the custom object itself, where the support library wraps it with its fragment
     * state.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
