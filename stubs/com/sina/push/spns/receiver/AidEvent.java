// Stand-in for the Sina push SDK: the event that carries the app's push id ("SPNS" followed by the device id).
package com.sina.push.spns.receiver;

public class AidEvent implements IEvent<String> {

    private final String aid;

    public AidEvent(String aid) {
        this.aid = aid;
    }

    @Override
    public String getPayload() {
        return aid;
    }
}
