package cl.gob.tortalor.energiaabierta.BencinaEnLinea;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers.ModeloAuto;

import com.google.android.gms.maps.model.Marker;
import com.junar.searchbenzine.Benzine;
import com.parse.Parse;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The app runs as Android starts it: Robolectric creates the manifest's AppController, which
 * connects to the Parse backend, and the screens talk to the services that stubs/start-services.sh
 * starts on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestAppController.class)
public abstract class AppTestBase {

    @After
    public void resetStatics() throws Exception {
        Benzine.benzines.clear();
        ModeloAuto.modelos.clear();
        // Parse keeps its setup in statics, and the next test's AppController initializes it again.
        for (Method reset : new Method[] {ParseUser.class.getDeclaredMethod("disableAutomaticUser"),
                Parse.class.getDeclaredMethod("destroy")}) {
            reset.setAccessible(true);
            reset.invoke(null);
        }
    }

    /**
     * Runs the main looper, where Volley, Parse and the map renderer deliver, until the condition
     * holds.
     */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    public static List<View> markerViews(View mapView) {
        List<View> markers = new ArrayList<>();
        ViewGroup group = (ViewGroup) mapView;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i).getTag() instanceof Marker) {
                markers.add(group.getChildAt(i));
            }
        }
        return markers;
    }

    public static View infoWindow(View mapView) {
        return mapView.findViewWithTag("info_window");
    }

    /**
     * The texts a person sees on the screen, in layout order.
     */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof android.widget.TextView) {
            CharSequence text = ((android.widget.TextView) view).getText();
            if (text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
