/*
 * Stand-in for ByteDance AppLog (com.bytedance.applog), an analytics service that can't be had here
 * and is not served by any registry: the start settings App.lazyInitSdk passes to AppLog.init.
 * Plain stand-in: the values are kept, nothing is sent anywhere.
 */
package com.bytedance.applog;

public class InitConfig {

    private final String aid;
    private final String channel;
    private boolean autoStart;
    private int uriConfig;

    public InitConfig(String aid, String channel) {
        this.aid = aid;
        this.channel = channel;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setUriConfig(int uriConfig) {
        this.uriConfig = uriConfig;
    }

    public String getAid() {
        return aid;
    }

    public String getChannel() {
        return channel;
    }

    public boolean isAutoStart() {
        return autoStart;
    }
}
