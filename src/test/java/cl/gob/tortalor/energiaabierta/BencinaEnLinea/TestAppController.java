package cl.gob.tortalor.energiaabierta.BencinaEnLinea;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import cl.gob.tortalor.energiaabierta.BencinaEnLinea.controller.AppController;

/**
 * The manifest's AppController, after what Android's installer does first: it grants the normal
 * permissions the manifest asks for, which Robolectric leaves ungranted.
 */
public class TestAppController extends AppController {

    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        super.onCreate();
    }
}
