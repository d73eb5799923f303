package cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the vehicle table: a version of a model with its fuel, body, km/l and CO2 per km.
 */
public class ModeloAuto {

    public static List<ModeloAuto> modelos = new ArrayList<>();

    public String marca;
    public String modelo;
    public String combustible;
    public String carroceria;
    public String version;
    public float rendimiento;
    public float emision;

    public ModeloAuto(String marca, String modelo, String combustible, String carroceria,
                      String version, float rendimiento, float emision) {
        this.marca = marca;
        this.modelo = modelo;
        this.combustible = combustible;
        this.carroceria = carroceria;
        this.version = version;
        this.rendimiento = rendimiento;
        this.emision = emision;
    }
}
