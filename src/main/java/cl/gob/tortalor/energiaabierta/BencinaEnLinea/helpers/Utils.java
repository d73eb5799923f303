package cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

public class Utils {

    private static final String PREFERENCES = "cl.gob.datos.bencinas";
    private static final String TIPO_BENCINA = "tipo-bencina";

    /**
     * One of "GAS_93", "GAS_95", "GAS_97" or "DIESEL"; 93 until the user picks another.
     */
    public static String getCurrentTipoBencina(Context context) {
        return context.getSharedPreferences(PREFERENCES, 0).getString(TIPO_BENCINA, "GAS_93");
    }

    public static void setCurrentTipoBencina(Context context, String tipoBencina) {
        context.getSharedPreferences(PREFERENCES, 0).edit().putString(TIPO_BENCINA, tipoBencina).apply();
    }

    /**
     * Draws a view that is not on screen, such as a marker layout, into a bitmap of its own size.
     */
    public static Bitmap createDrawableFromView(Activity activity, View view) {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static void openInBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
