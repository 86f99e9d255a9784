/*
 * Mutable settings holder passed to AppTrace.init; every setter returns this so calls can be
 * chained, and toString prints all six fields.
 */
package com.wellania.apptracesdk;

public class Configuration {
    /**
     * Null until set; AppTrace fills an empty key from the manifest and refuses to start if that
     * is empty too.
     */
    private String appKey;
    //读取超时
    private int readTimeout = 10 * 1000;
    //连接超时
    private int connectTimeout = 2 * 1000;
    //启用剪贴板
    private boolean enableClipboard = true;
    //启用 Android Id, 默认禁用
    private boolean androidId = false;
    //自己服务器的地址
    private String ownServer = null;


    public String getAppKey() {
        return appKey;
    }

    public Configuration setAppKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    /**
     * Defaults are 10 * 1000 for read and 2 * 1000 for connect; the setters store whatever value
     * they are given, with no range check.
     */
    public int getReadTimeout() {
        return readTimeout;
    }

    public Configuration setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public Configuration setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public boolean isEnableClipboard() {
        return enableClipboard;
    }

    /**
     * When false, ClipboardHelper.startWatching returns at once, so no clipboard manager is
     * obtained and the live clipboard is never read.
     */
    public Configuration setEnableClipboard(boolean enableClipboard) {
        this.enableClipboard = enableClipboard;
        return this;
    }

    public String getOwnServer() {
        return ownServer;
    }

    public Configuration setOwnServer(String ownServer) {
        this.ownServer = ownServer;
        return this;
    }
    
    public boolean isAndroidId() {
        return androidId;
    }

    public Configuration setAndroidId(boolean androidId) {
        this.androidId = androidId;
        return this;
    }
    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Configuration{");
        sb.append("appKey='").append(appKey).append('\'');
        sb.append(", readTimeout=").append(readTimeout);
        sb.append(", connectTimeout=").append(connectTimeout);
        sb.append(", enableClipboard=").append(enableClipboard);
        sb.append(", androidId=").append(androidId);
        sb.append(", ownServer='").append(ownServer).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
