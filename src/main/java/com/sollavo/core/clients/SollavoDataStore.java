package com.sollavo.core.clients;

import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.StationInfoModel;

/**
 * Holds what the app loads about the station and its features. Values are null until loaded.
 * Fields are volatile because the player, push and log threads read what the main thread sets.
 */
public class SollavoDataStore {

    /**
     * Created eagerly on class load; getInstance never returns null.
     */
    private static final SollavoDataStore instance = new SollavoDataStore();

    /**
     * Volatile only makes each single read or write visible across threads; a read of two fields
     * together can mix old and new values.
     */
    private volatile ClientFeaturesModel clientFeatures;
    private volatile StationInfoModel currentStationInfo;
    private volatile String currentStationName;

    public static SollavoDataStore getInstance() {
        return instance;
    }

    public ClientFeaturesModel getClientFeatures() {
        return clientFeatures;
    }

    /**
     * Replaces the whole reference; readers holding the old model keep using it.
     */
    public void setClientFeatures(ClientFeaturesModel clientFeatures) {
        this.clientFeatures = clientFeatures;
    }

    public StationInfoModel getCurrentStationInfo() {
        return currentStationInfo;
    }

    public void setCurrentStationInfo(StationInfoModel currentStationInfo) {
        this.currentStationInfo = currentStationInfo;
    }

    public String getCurrentStationName() {
        return currentStationName;
    }

    /**
     * Set once at startup from the app name in SollavoApplication.
     */
    public void setCurrentStationName(String currentStationName) {
        this.currentStationName = currentStationName;
    }
}
