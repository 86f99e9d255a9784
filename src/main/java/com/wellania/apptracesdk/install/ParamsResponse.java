package com.wellania.apptracesdk.install;

/**
 * The trace server's answer. installId and params are set only when status is 200.
 */
public final class ParamsResponse {
    public final int status;
    public final String message;
    public String installId;
    public String params;

    public ParamsResponse(int status, String message) {
        this.status = status;
        this.message = message;
    }
}
