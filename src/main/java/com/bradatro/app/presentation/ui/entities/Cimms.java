/*
 * Holds one storm-cell record: hail, tornado and wind probabilities, a mesh value, a direction, a
 * range and a description. Its integer distance alone orders records, so sorting a list puts
 * nearer cells first.
 */
package com.bradatro.app.presentation.ui.entities;

public class Cimms implements  Comparable<Cimms>{
  public String ProbHail;
    public String ProbTor;
    public String ProbWind;
    public String direction;
    public int distance;
    public String range;
    public String mesh;
 public CimmsDescription description;
    public String id;

    public Cimms(String id,int distance, String range, String probHail, String probTor, String probWind, String mesh, CimmsDescription description,String direction) {
        this.id=id;
        this.distance = distance;
        this.range = range;
        ProbHail = probHail;
        ProbTor = probTor;
        ProbWind = probWind;
        this.mesh = mesh;
        this.direction = direction;
        this.description=description;
    }

    public Cimms(){}

    @Override
    public int compareTo(Cimms cimms) {
        // Orders by distance only; for example, distances 3 and 7 give a negative result, so the
        // record at 3 sorts first. Records at equal distance compare as 0, whatever their other
        // fields.
        return Integer.compare(distance, cimms.distance);
    }
}
