/*
 * Base for fragment-hosting activities: it wraps the base context with Calligraphy so views get
 * custom fonts.
 */
package cl.gob.tortalor.energiaabierta.BencinaEnLinea.activities;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseFragmentActivity extends FragmentActivity {
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
