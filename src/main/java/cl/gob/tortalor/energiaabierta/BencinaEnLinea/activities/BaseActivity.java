/*
 * Base for plain activities: it wraps each new base context with the Calligraphy library so its
 * custom fonts apply.
 */
package cl.gob.tortalor.energiaabierta.BencinaEnLinea.activities;

import android.app.Activity;
import android.content.Context;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseActivity extends Activity {
    @Override
    protected void attachBaseContext(Context newBase) {
        // The wrap has to happen here, before the context is attached, for views inflated later to
        // get the fonts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
