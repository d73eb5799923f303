/*
 * Holds one fuel station's identifier, address text and latitude/longitude pair, set once through
 * the constructor.
 */
package cl.gob.tortalor.energiaabierta.BencinaEnLinea;

public class EstacionBencina {

    String ID;
    String direccion;
    double lat;
    double lng;

    public EstacionBencina(String ID, String direccion, double lat, double lng) {
        this.ID = ID;
        this.direccion = direccion;
        this.lat = lat;
        this.lng = lng;
    }
}
