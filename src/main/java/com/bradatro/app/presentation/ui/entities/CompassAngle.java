/*
 * Turns a compass direction into an x,y position inside an area of the given width and height. It
 * uses fixed pixel offsets from the edges or the centre, so callers read the result through the
 * getters.
 */
package com.bradatro.app.presentation.ui.entities;

public class CompassAngle {

    private int x;
    private int y;
    private int rotation;

    public CompassAngle() {
    }

    public CompassAngle(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Expects one of eight upper-case codes; any other string falls to the default (10,10), and a
     * null direction makes the switch throw NullPointerException. Example: "SE" with origin 200 by
     * 100 gives x = 200 - 75 = 125 and y = 100 / 2 + 40 = 90.
     */
    public static CompassAngle computeAngle(String direction, int originX, int originY) {
        int x;
        int y;
        switch (direction) {
            case "NE":
                // Integer division truncates, so an odd width such as 201 halves to 100 before the
                // offset is added.
                x = originX / 2 + 65;
                y = 60;
                break;
            case "SE":
                x = originX - 75;
                y = originY / 2 + 40;
                break;
            case "SW":
                x = 20;
                y = originY / 2 + 40;
                break;
            case "NW":
                x = 10;
                y = originY / 2 - 80;
                break;
            case "S":
                x = originX / 2 - 20;
                y = originY - 50;
                break;
            case "N":
                x = originX / 2 - 20;
                y = 10;
                break;
            case "E":
                x = originX - 50;
                y = originY / 2 - 20;
                break;
            case "W":
                x = 0;
                y = originY / 2 - 40;
                break;
            default:
                x = 10;
                y = 10;
                break;
        }
        return new CompassAngle(x, y);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getRotation() {
        return rotation;
    }

}
