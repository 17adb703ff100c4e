// Stand-in for the Sina push SDK: a push message, with its JSON text and the app id it is for.
package com.sina.push.spns.response;

public class PushDataPacket {

    private final String srcJson;
    private final int appId;

    public PushDataPacket(String srcJson, int appId) {
        this.srcJson = srcJson;
        this.appId = appId;
    }

    public String getSrcJson() {
        return srcJson;
    }

    public int getAppID() {
        return appId;
    }
}
