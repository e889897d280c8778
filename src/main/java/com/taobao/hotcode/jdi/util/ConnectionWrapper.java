package com.taobao.hotcode.jdi.util;

import com.sun.jdi.connect.spi.Connection;

import java.io.IOException;

/**
 * A connection around the real one. With a controller, every packet read or written passes
 * through it: it may change the bytes, or answer null to deny the packet, and closing is left to
 * it. Without one, everything passes straight through.
 */
public class ConnectionWrapper extends Connection {

    private final VMConnectionController controller;

    private final Connection connection;

    public ConnectionWrapper(VMConnectionController controller, Connection connection) {
        this.controller = controller;
        this.connection = connection;
    }

    /**
     * A denied packet is dropped and the next one is read.
     */
    @Override
    public byte[] readPacket() throws IOException {
        while (true) {
            byte[] packet = connection.readPacket();
            if (controller == null || packet.length == 0) {
                return packet;
            }
            packet = controller.connectionReadPacket(this, packet);
            if (packet != null) {
                return packet;
            }
        }
    }

    @Override
    public void writePacket(byte[] pkt) throws IOException {
        if (controller != null) {
            pkt = controller.connectionWritePacket(this, pkt);
            if (pkt == null) {
                return;
            }
        }
        connection.writePacket(pkt);
    }

    @Override
    public void close() throws IOException {
        if (controller != null) {
            controller.connectionClosing(this);
        } else {
            connection.close();
        }
    }

    @Override
    public boolean isOpen() {
        return connection.isOpen();
    }
}
