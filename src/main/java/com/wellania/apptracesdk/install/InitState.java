/*
 * Value type for the SDK's start-up state. It has four fixed codes (0 success, -1 failed, 1 not
 * initialized, 2 initializing) and saves itself as JSON in AppPreferences so tryRestore can read
 * it back later.
 */
package com.wellania.apptracesdk.install;

import android.text.TextUtils;

import org.json.JSONObject;

public final class InitState {
    public final int code;
    private final String message;

    public InitState(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static final InitState NOT_INITIALIZED = new InitState(1, "未初始化");
    public static final InitState INITIALIZING = new InitState(2, "正在初始化");
    public static final InitState SUCCESS = new InitState(0, "初始化成功");
    public static final InitState FAILED = new InitState(-1, "初始化失败");

    public final boolean isInitializing() {
        return this.code == INITIALIZING.code;
    }

    public final boolean isNotInitialized() {
        return this.code == NOT_INITIALIZED.code;
    }

    public final boolean isInitFailed() {
        return this.code == FAILED.code;
    }

    /**
     * Equality compares only the code, so a restored instance equals the matching constant even
     * though it is a different object with its own message.
     */
    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof InitState)) {
            return false;
        }
        return ((InitState) obj).code == this.code;
    }

    /**
     * Writes {"state": code, "message": ...} under apptrace_init_state, or an empty string if
     * building the JSON fails. It returns this so the call can be assigned in one step, as in
     * AppTrace.init.
     */
    public final InitState save() {
        String data = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("state", this.code);
            jsonObject.put("message", this.message);
            data = jsonObject.toString();
        } catch (Exception e) {
            data = "";
        }
        AppPreferences.getInstance().save("apptrace_init_state", data);
        return this;
    }

    /**
     * Returns null for an empty entry or for JSON missing either key, rather than a default state.
     */
    public static InitState tryRestore() {
        final String cache = AppPreferences.getInstance().prefs.getString("apptrace_init_state", "");
        if (!TextUtils.isEmpty(cache)) {
            try {
                final JSONObject jsonObject = new JSONObject(cache);
                return new InitState(jsonObject.getInt("state"), jsonObject.getString("message"));
            } catch (Exception ignored) {
            }
        }
        return null;
    }
}
