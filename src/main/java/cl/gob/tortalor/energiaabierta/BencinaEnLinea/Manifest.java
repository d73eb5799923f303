/*
 * Declares the permission name string the app uses to receive Google Maps data, as a constant.
 */
package cl.gob.tortalor.energiaabierta.BencinaEnLinea;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "cl.gob.tortalor.energiaabierta.BencinaEnLinea.permission.MAPS_RECEIVE";
    }
}
