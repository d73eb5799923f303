/*
 * Turns each Benzine item into a map marker whose icon is drawn from one inflated custom_marker
 * view. For every item the view's price text and brand image are overwritten, then the view is
 * rendered to a bitmap for the marker. Because the view is shared, each item's values must be
 * written before that item's bitmap is taken. Once a marker is on the map, it opens its info
 * window if its snippet equals activeId.
 */
package cl.gob.tortalor.energiaabierta.BencinaEnLinea.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cl.gob.tortalor.energiaabierta.BencinaEnLinea.R;
import cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers.Utils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.junar.searchbenzine.Benzine;

public class EstacionBencinaRenderer extends DefaultClusterRenderer<Benzine> {

    private final IconGenerator iconGenerator;
    private final View view;
    /**
     * Compared with marker snippets, which hold the item's toString(); null matches no marker.
     */
    private String activeId;
    private Activity activity;
    /**
     * Shared across all items drawn by this renderer, so at most one stack trace is printed in its
     * lifetime.
     */
    boolean errorLogged = false;


    public EstacionBencinaRenderer(Activity activity, GoogleMap map, ClusterManager<Benzine> clusterManager, String activeId) {
        super(activity, map, clusterManager);
        this.activity = activity;
        this.activeId = activeId;

        iconGenerator = new IconGenerator(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated once with no parent and reused for every marker.
        view = inflater.inflate(R.layout.custom_marker, null);
    }

    @Override
    protected void onClusterItemRendered(Benzine clusterItem, Marker marker) {
        super.onClusterItemRendered(clusterItem, marker);
        if (marker.getSnippet().equals(activeId)) {
            marker.showInfoWindow();
        }
    }

    @Override
    protected void onBeforeClusterItemRendered(Benzine passedEstacionBencina, MarkerOptions markerOptions) {

        // Fetched before the position check; the price depends on the fuel type selected in the
        // activity.
        Double myPrice = passedEstacionBencina.getSelectedBenzinePrice(this.activity);

        // Items with no position get no snippet, title, position or icon here.
        if(passedEstacionBencina.getPosition() != null) {
            // The snippet is set before the icon, so a failed bitmap still leaves the marker its
            // snippet.
            markerOptions
                    .snippet(passedEstacionBencina.toString())
                    .title(passedEstacionBencina.getName())
                    .position(passedEstacionBencina.getPosition());
            try {
                TextView tv = (TextView) view.findViewById(R.id.num_txt);
                // With a null price, the shared view's text is cleared, so no earlier price shows.
                if(myPrice != null) {
                    // The price is truncated to whole pesos: 812.9 shows as "$812".
                    tv.setText(String.format("$%d", myPrice.intValue()));
                } else {
                    tv.setText("");
                }

                ImageView benzineImage = (ImageView) view.findViewById(R.id.benzineImage);
                // The station name picks the brand drawable resource id.
                int resourceNumber = Benzine.Marca.findIdByName(passedEstacionBencina.getName());
                benzineImage.setImageResource(resourceNumber);

                // The collections around bitmap creation try to free heap before and after each
                // icon is built.
                System.gc();
                try {
                    Bitmap bmp = Utils.createDrawableFromView(this.activity, view);
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmp));

                } catch (OutOfMemoryError oome) {
                    oome.getMessage();
                    System.gc();
                }

                System.gc();
            } catch (Exception e) {
                // Only the first failure is printed
                if (!errorLogged) {
                    errorLogged = true;
                    e.printStackTrace();
                }
            }
        }
    }
}
