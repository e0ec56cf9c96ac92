/*
 * A plain holder for one protocol packet: a type code, the payload buffer and an optional buffer
 * of received data.
 */
package com.gmail.nagamatu.theta0;

import java.nio.ByteBuffer;

public class Packet {
	public int type;
	public ByteBuffer payload;
	public ByteBuffer data;

	public Packet(int type, ByteBuffer payload) {
		// The data buffer is left null; callers test for null before using it.
		this(type, payload, null);
	}

	public Packet(int type, ByteBuffer payload, ByteBuffer data) {
		this.type = type;
		this.payload = payload;
		this.data = data;
	}
}
