package com.calvarix.android;

/**
 * One time step of a model forecast, as the forecast table shows it.
 */
public class ModelDataObject {
    private String model_run_name;

    public String getModel_run_name() {
        return model_run_name;
    }
}
