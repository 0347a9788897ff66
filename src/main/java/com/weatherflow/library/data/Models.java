/*
 * Holds one forecast model as plain fields with getters, and setters for id and short name only;
 * the full name and upgrade flag have no setters.
 */
package com.weatherflow.library.data;

/**
 * A forecast model available at a spot or position.
 */
public class Models {
    private String modelID;
    private String modelShortName;
    private String modelName;
    /**
     * Left at false unless filled from outside the setters.
     */
    private boolean upgradeAvailable;

    public String getModelID() {
        return modelID;
    }

    public void setModelID(String modelID) {
        this.modelID = modelID;
    }

    public String getModelShortName() {
        return modelShortName;
    }

    public void setModelShortName(String modelShortName) {
        this.modelShortName = modelShortName;
    }

    public String getModelName() {
        return modelName;
    }

    /** True when the model needs a higher membership than the account has. */
    public boolean getUpgradeAvailable() {
        return upgradeAvailable;
    }
}
