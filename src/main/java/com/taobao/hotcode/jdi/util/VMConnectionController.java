package com.taobao.hotcode.jdi.util;

/**
 * Debugger-proxy needs a hook to support different connection type.
 */
public interface VMConnectionController {
    /**
     * Called when a new connection bound with the given (original) connector
     * is created.
     */
    void onConnectionWrapped(Object originConnection, Object modifiedConnection);

    /**
     * Called when a new virtual machine is created with the given (raw) vm.
     * The vm is generated with raw connection of the new created connection.
     */
    void onVirtualMachineCreated(Object connection, Object vm);

    /**
     * Process a packet when reading a packet from the new connection.
     *
     * @param connection - the connection wrapped with any object the user supply
     *          while calling <code>onConnectionWrapped</code>.
     * @param packet     - the packet read from the original connection.
     * @return a new set of bytes. Return null if you want to deny this packet.
     */
    byte[] connectionReadPacket(Object connection, byte[] packet);

    /**
     * Process a packet when write a packet to the connection.
     *
     * @param connection - the connection wrapped with any object the user supply
     *          while calling <code>onConnectionWrapped</code>.
     * @param packet     - the packet write to the ws connection.
     * @return a new set of bytes. Return null if you want to deny this packet.
     */
    byte[] connectionWritePacket(Object connection, byte[] packet);

    /**
     * Called when the new connection (wrapped by the given connection) is going
     * to close. You have to close the connection in this function, or the connection
     * won't close.
     */
    boolean connectionClosing(Object connection);
}
