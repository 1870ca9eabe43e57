package com.dordadex.rsapinstall;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message between the app and the SIM check helper, on the helper's stdin and stdout.
 * <p>
 * Framing: each message is a length n (2 bytes, big-endian), then n bytes laid out as a PDU of
 * the SIM Access Profile: the type (1 byte, signed), the parameter count (1 byte), 2 reserved
 * bytes, then each parameter as its id (1 byte), a reserved byte, its length (2 bytes,
 * big-endian) and its value, padded with zeros to a multiple of 4 bytes. The SAP messages of
 * SapMessages use the profile's message and parameter ids as type and ids; type 48 carries one
 * line of text that the helper prints, as parameter 0; types 64 and 65 are the helper's version
 * request and answer. RootShell drops types -14 to -12.
 */
public class RilMessage {
	public static final int TEXT = 48;
	static final Charset UTF_8 = Charset.forName("UTF-8");

	private final int type;
	private final Map<Integer, byte[]> parameters = new LinkedHashMap<Integer, byte[]>();

	protected RilMessage(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	protected void put(int id, byte[] value) {
		parameters.put(id, value);
	}

	protected byte[] get(int id) {
		byte[] value = parameters.get(id);
		return value == null ? new byte[0] : value;
	}

	/**
	 * The parameter as a big-endian unsigned number, -1 when it is missing.
	 */
	protected int getNumber(int id) {
		byte[] value = parameters.get(id);
		if (value == null || value.length == 0) {
			return -1;
		}
		int number = 0;
		for (byte b : value) {
			number = number << 8 | (b & 0xff);
		}
		return number;
	}

	void write(OutputStream out) throws IOException {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(type);
		pdu.write(parameters.size());
		pdu.write(new byte[2]);
		for (Map.Entry<Integer, byte[]> parameter : parameters.entrySet()) {
			byte[] value = parameter.getValue();
			pdu.write(parameter.getKey());
			pdu.write(0);
			pdu.write(value.length >> 8);
			pdu.write(value.length);
			pdu.write(value);
			pdu.write(new byte[(4 - value.length % 4) % 4]);
		}
		DataOutputStream data = new DataOutputStream(out);
		data.writeShort(pdu.size());
		pdu.writeTo(data);
		data.flush();
	}

	/**
	 * Reads one message, or returns null at the end of the stream.
	 */
	static RilMessage read(DataInputStream in) throws IOException {
		int length;
		try {
			length = in.readUnsignedShort();
		} catch (EOFException e) {
			return null;
		}
		byte[] pdu = new byte[length];
		in.readFully(pdu);
		RilMessage message = SapMessages.create(pdu[0]);
		int offset = 4;
		for (int i = 0; i < (pdu[1] & 0xff); i++) {
			int valueLength = (pdu[offset + 2] & 0xff) << 8 | (pdu[offset + 3] & 0xff);
			message.put(pdu[offset] & 0xff,
					Arrays.copyOfRange(pdu, offset + 4, offset + 4 + valueLength));
			offset += 4 + (valueLength + 3) / 4 * 4;
		}
		return message;
	}

	/**
	 * A message with no content; RootShell queues one when its reader starts.
	 */
	public static class NullMessage extends RilMessage {
		public NullMessage() {
			super(-1);
		}
	}

	public static class TextMessage extends RilMessage {
		public TextMessage() {
			super(TEXT);
		}

		public String getText() {
			return new String(get(0), UTF_8);
		}
	}
}
