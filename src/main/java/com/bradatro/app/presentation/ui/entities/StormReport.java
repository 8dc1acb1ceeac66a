/*
 * Holds one nearby storm report: the event kind, its size, free-text remarks, and the distance,
 * range and direction from the user.
 */
package com.bradatro.app.presentation.ui.entities;

/**
 * Has public mutable fields and a no-argument constructor, which suit reflective JSON filling.
 */
public class StormReport {
    public String event;
    public String size;
    public String remarks;
    public int distance;
    public String range;
    public String direction;

    public StormReport() {
    }

    public StormReport(String event, String size, String remarks, int distance, String range, String direction) {
        this.event=event;
        this.size = size;
        this.remarks = remarks;
        this.distance = distance;
        this.range = range;
        this.direction = direction;
    }

}
