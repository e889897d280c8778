/*
 * One captured packet, holding its raw bytes, capture time and direction.
 */
package com.taobao.hotcode.jdi.util.log.jdwp;

import java.io.DataOutputStream;
import java.io.IOException;

public class Packet {

	public static final byte SOURCE_DEBUGGER = 0;
	public static final byte SOURCE_TARGET_VM = 1;
	protected byte[] data;
	protected long timestamp;
	protected byte source;

	public Packet(byte[] data, long timestamp, byte source) {
		this.data = data;
		this.timestamp = timestamp;
		this.source = source;
	}

	/**
	 * Record layout: an 8-byte big-endian timestamp, one source byte, then the raw data with no
	 * length prefix, so a 5-byte packet takes 14 bytes.
	 */
	public static void writePacket(Packet packet, DataOutputStream os) throws IOException {
		os.writeLong(packet.timestamp);
		os.write(packet.source);
		os.write(packet.data);
	}

}
