package com.lanviza.capture;

import com.lanviza.payload.PayloadInfo;

import java.util.Map;

/**
 * An encoded payload with its headers, body and info.
 */
public class EncodedPayload {
	/**
	 * The fields are final, but the map and array are stored as given.
	 */
	public final Map headers;
	public final byte[] body;
	public final PayloadInfo info;

	public EncodedPayload(Map headers, byte[] body, PayloadInfo info) {
		this.headers = headers;
		this.body = body;
		this.info = info;
	}
}
