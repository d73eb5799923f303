package cl.gob.tortalor.energiaabierta.BencinaEnLinea;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import cl.gob.tortalor.energiaabierta.BencinaEnLinea.fragment.BenzineMainMapActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: does the host's part as Android would (the manifest's application, then the launcher
 * activity), lets the stations load, prints the screen's texts and writes target/map-screen.png.
 * Run with: mvn test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        final BenzineMainMapActivity activity = Robolectric.buildActivity(BenzineMainMapActivity.class).setup().get();
        final View mapView = activity.findViewById(R.id.map_benzine);
        waitUntil("the station markers", () -> !markerViews(mapView).isEmpty());
        activity.findViewById(R.id.help_skip).performClick();
        Thread.sleep(500);
        waitUntil("the markers to settle", () -> true);
        System.out.println("Map screen texts: " + visibleTexts(activity));
        System.out.println("Station markers: " + markerViews(mapView).size());
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/map-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
