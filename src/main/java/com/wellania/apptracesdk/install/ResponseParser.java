/*
 * Turns an HTTP response into a ParamsResponse. A non-200 HTTP status is passed through with its
 * code and message; a 200 body is parsed as JSON, and the JSON's own status decides whether
 * installId and params are read.
 */
package com.wellania.apptracesdk.install;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public abstract class ResponseParser {

    public static ParamsResponse parseResponse(HttpURLConnection conn) {
        try {
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = conn.getInputStream();
                // Lines are joined without separators, which JSON parsing tolerates; the reader is
                // closed even if reading fails.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
                StringBuilder result = new StringBuilder();
                String line;
                try {
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                } finally {
                    reader.close();
                }
                String responseString = result.toString();
                ParamsResponse apptraceResponse;
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    int status = jsonObject.getInt("status");
                    String message = jsonObject.getString("message");
                    apptraceResponse = new ParamsResponse(status, message);
                    // Only an inner status of 200 fills the data fields; a missing key or
                    // malformed body anywhere in this block yields status -2 instead.
                    if (status == 200) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        String installId = data.getString("installId");
                        String params = data.getString("params");
                        apptraceResponse.installId = installId;
                        apptraceResponse.params = params;
                    }
                } catch (Exception e) {
                    apptraceResponse = new ParamsResponse(-2, "解析返回参数失败");
                }
                return apptraceResponse;
            }
            return new ParamsResponse(conn.getResponseCode(), conn.getResponseMessage());
        } catch (Throwable throwable) {
            // I/O failures, such as a failing getResponseCode, escape unchecked through
            // sneakyThrow rather than becoming a response object.
            throw sneakyThrow(throwable);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original Throwable is thrown unchanged; the
        // declared return type lets callers write throw.
        throw (T) thrown;
    }

}
