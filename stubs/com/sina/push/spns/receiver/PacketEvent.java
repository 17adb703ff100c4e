// Stand-in for the Sina push SDK: the event that carries a push message.
package com.sina.push.spns.receiver;

import com.sina.push.spns.response.PushDataPacket;

public class PacketEvent implements IEvent<PushDataPacket> {

    private final PushDataPacket packet;

    public PacketEvent(PushDataPacket packet) {
        this.packet = packet;
    }

    @Override
    public PushDataPacket getPayload() {
        return packet;
    }
}
