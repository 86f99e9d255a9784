package com.wellania.apptracesdk.codec;

import android.util.Base64;

import com.wellania.apptracesdk.install.WebParamData;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public final class ParamsDecoder {

    /**
     * Decodes the value after "/pm/" in a deep link or after "-apptrace-ps-" in a clip: URL-safe
     * Base64 (padding optional) of a UTF-8 JSON object with the strings installId and params.
     * A missing string gives "", anything that is not such a value gives null.
     */
    public static WebParamData decode(String value) {
        try {
            byte[] bytes = Base64.decode(value, Base64.URL_SAFE | Base64.NO_WRAP);
            JSONObject jsonObject = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            WebParamData webParamData = new WebParamData();
            webParamData.installId = jsonObject.optString("installId", "");
            webParamData.param = jsonObject.optString("params", "");
            return webParamData;
        } catch (Exception e) {
            return null;
        }
    }
}
