/*
 * Holds the top-level weather reply, with lists of storm reports, storm-cell records and warnings.
 */
package com.bradatro.app.presentation.ui.entities;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WeatherResponse {

    /**
     * Gson fills this list from the JSON key "storm_report"; the two lists below use their own
     * field names as keys. A key absent from the JSON leaves its list null.
     */
    @SerializedName("storm_report")
    public List<StormReport> stormReports;
    public List<Cimms> cimms;
    public List<Warning> warning;

    public WeatherResponse() {
    }

    public WeatherResponse(List<StormReport> stormReports, List<Cimms> cimms, List<Warning> warning) {
        this.stormReports = stormReports;
        this.cimms = cimms;
        this.warning = warning;
    }

}
