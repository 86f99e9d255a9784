package com.wellania.apptracesdk;

/**
 * What the install and wake-up listeners receive: the parameters that the landing page carried.
 */
public class AppData {
    private String params;

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }
}
