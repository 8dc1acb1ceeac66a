package com.bradatro.app.presentation.ui.entities;

/**
 * Holds one alert as a type label and its description text.
 */
public class Warning {
    public String type;
    public String description;

    public Warning() {
    }

    public Warning(String type, String description) {
        this.type = type;
        this.description = description;
    }

}
