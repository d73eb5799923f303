/*
 * Shows a full-screen "about" screen whose three link buttons each close the screen and open an
 * external page in a viewing app. The header's forward button is hidden because the screen has
 * nowhere to go next. On creation it also writes memory figures to the log.
 */
package cl.gob.tortalor.energiaabierta.BencinaEnLinea.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cl.gob.tortalor.energiaabierta.BencinaEnLinea.R;

public class AboutActivity extends Activity implements View.OnClickListener {
    private Button linkButton1;
    private Button linkButton2;
    private Button linkButton3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_FULLSCREEN is set before setContentView so the layout is laid out without the
        // status bar from the start.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_about);

        TextView textDescripcion = (TextView) findViewById(R.id.header_description);
        textDescripcion.setText("Acerca de esta app");

        linkButton1 = (Button) findViewById(R.id.link_1_button);
        linkButton2 = (Button) findViewById(R.id.link_2_button);
        linkButton3 = (Button) findViewById(R.id.link_3_button);

        // The activity is the one listener for all three buttons; onClick tells them apart by view
        // id.
        linkButton1.setOnClickListener(this);
        linkButton2.setOnClickListener(this);
        linkButton3.setOnClickListener(this);

        findViewById(R.id.header_next).setVisibility(View.GONE);

        getFreeMemory();
        Runtime.getRuntime().freeMemory();
        getFreeMemory();
    }

    /**
     * Logs Runtime.maxMemory(), the largest heap the VM will grow to, at error level under the
     * "Free Memory" tag.
     */
    public void getFreeMemory() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager =
                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        Log.e("Free Memory", ":" + Runtime.getRuntime().maxMemory());
    }
    @Override
    public void onClick(View v) {
        // The screen is finished and its exit animation set before the link is opened, so leaving
        // the external page returns to the screen beneath this one rather than to the about
        // screen.
        finish();
        overridePendingTransition(R.anim.enter_push, R.anim.exit_push);
        Intent i;
        switch (v.getId()) {
            case R.id.link_1_button:
                i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.bencinaenlinea.cl"));
                startActivity(i);
                break;
            case R.id.link_2_button:
                i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.consumovehicular.cl"));
                startActivity(i);
                break;
            case R.id.link_3_button:
                i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.energiaabierta.cne.cl"));
                startActivity(i);
                break;
            // A click from any other view only closes the screen.
            default:
                break;
        }
    }
}
