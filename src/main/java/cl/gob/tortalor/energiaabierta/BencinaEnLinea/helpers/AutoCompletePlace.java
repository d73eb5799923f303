package cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers;

/**
 * A suggestion of the places service; its location comes with the place's details.
 */
public class AutoCompletePlace {

    public String description;
    public String placeId;
    private double lat;
    private double lng;

    public AutoCompletePlace(String description, String placeId) {
        this.description = description;
        this.placeId = placeId;
    }

    public double getLat() { return lat; }

    public double getLng() { return lng; }

    public void setLocation(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    public String toString() {
        return description;
    }
}
