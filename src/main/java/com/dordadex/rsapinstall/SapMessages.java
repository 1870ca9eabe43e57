package com.dordadex.rsapinstall;

/**
 * The messages of the SIM check: the helper's version exchange and the SIM Access Profile
 * exchange CONNECT, STATUS_IND, TRANSFER_ATR and DISCONNECT, with the profile's message and
 * parameter ids.
 */
public class SapMessages {
	static final int CONNECT_REQ = 0x00;
	static final int CONNECT_RESP = 0x01;
	static final int DISCONNECT_REQ = 0x02;
	static final int DISCONNECT_RESP = 0x03;
	static final int TRANSFER_ATR_REQ = 0x07;
	static final int TRANSFER_ATR_RESP = 0x08;
	static final int STATUS_IND = 0x11;
	static final int VERSION_REQ = 64;
	static final int VERSION_RESP = 65;

	static final int PARAM_MAX_MSG_SIZE = 0x00;
	static final int PARAM_CONNECTION_STATUS = 0x01;
	static final int PARAM_RESULT_CODE = 0x02;
	static final int PARAM_STATUS_CHANGE = 0x08;

	/**
	 * An empty message of the type, as RilMessage.read fills it.
	 */
	static RilMessage create(int type) {
		switch (type) {
		case RilMessage.TEXT: return new RilMessage.TextMessage();
		case VERSION_RESP: return new NamedMessage();
		case CONNECT_RESP: return new ConnectionStatusMessage();
		case STATUS_IND: return new ModeMessage();
		case TRANSFER_ATR_RESP: return new FlagMessage();
		case DISCONNECT_RESP: return new CloseMessage();
		default: return new RilMessage(type);
		}
	}

	/** Asks the helper for the wrapper's version. */
	public static class NoopMessage extends RilMessage {
		public NoopMessage() {
			super(VERSION_REQ);
		}
	}

	/** The wrapper's version (0), key (1), card count (2) and description (3). */
	public static class NamedMessage extends RilMessage {
		NamedMessage() {
			super(VERSION_RESP);
		}

		public int getCode() {
			return getNumber(0);
		}

		public int getId() {
			return getNumber(1);
		}

		public int getValue() {
			return getNumber(2);
		}

		public String getName() {
			return new String(get(3), UTF_8);
		}
	}

	/** CONNECT_REQ with the largest message size the app takes. */
	public static class NullMessage extends RilMessage {
		public NullMessage() {
			super(CONNECT_REQ);
			put(PARAM_MAX_MSG_SIZE, new byte[] { 0x01, 0x00 });
		}
	}

	/** CONNECT_RESP; getKind is the ConnectionStatus, 0 = OK. */
	public static class ConnectionStatusMessage extends RilMessage {
		ConnectionStatusMessage() {
			super(CONNECT_RESP);
		}

		public int getKind() {
			return getNumber(PARAM_CONNECTION_STATUS);
		}
	}

	/** STATUS_IND; getMode is the StatusChange. */
	public static class ModeMessage extends RilMessage {
		/** StatusChange "card reset". */
		public static final int MODE_ONE = 0x01;

		ModeMessage() {
			super(STATUS_IND);
		}

		public int getMode() {
			return getNumber(PARAM_STATUS_CHANGE);
		}
	}

	/** TRANSFER_ATR_REQ. */
	public static class ReadyMessage extends RilMessage {
		public ReadyMessage() {
			super(TRANSFER_ATR_REQ);
		}
	}

	/** TRANSFER_ATR_RESP; getFlag is the ResultCode, 0 = OK. */
	public static class FlagMessage extends RilMessage {
		FlagMessage() {
			super(TRANSFER_ATR_RESP);
		}

		public int getFlag() {
			return getNumber(PARAM_RESULT_CODE);
		}
	}

	/** DISCONNECT_REQ. */
	public static class AckMessage extends RilMessage {
		public AckMessage() {
			super(DISCONNECT_REQ);
		}
	}

	/** DISCONNECT_RESP. */
	public static class CloseMessage extends RilMessage {
		CloseMessage() {
			super(DISCONNECT_RESP);
		}
	}
}
