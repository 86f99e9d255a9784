package com.wellania.apptracesdk.install;

/**
 * What a deep link or a clip marker carries.
 */
public final class WebParamData {
    public String installId;
    public String param;
}
