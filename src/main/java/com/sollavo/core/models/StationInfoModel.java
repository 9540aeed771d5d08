/*
 * Immutable pair of a drawable resource id and a strapline, built in code rather than parsed from
 * JSON; SollavoApplication creates one at startup.
 */
package com.sollavo.core.models;

/**
 * The current station's logo (a drawable resource) and strapline.
 */
public class StationInfoModel {

    private final int logoResourceId;
    private final String strapline;

    public StationInfoModel(int logoResourceId, String strapline) {
        this.logoResourceId = logoResourceId;
        this.strapline = strapline;
    }

    public int getLogoResourceId() {
        return logoResourceId;
    }

    public String getStrapline() {
        return strapline;
    }
}
