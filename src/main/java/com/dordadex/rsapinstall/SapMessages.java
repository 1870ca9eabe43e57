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
		case VERSION_RESP: return new VersionResponseMessage();
		case CONNECT_RESP: return new ConnectResponseMessage();
		case STATUS_IND: return new StatusIndicationMessage();
		case TRANSFER_ATR_RESP: return new TransferAtrResponseMessage();
		case DISCONNECT_RESP: return new DisconnectResponseMessage();
		default: return new RilMessage(type);
		}
	}

	/** Asks the helper for the wrapper's version. */
	public static class VersionRequestMessage extends RilMessage {
		public VersionRequestMessage() {
			super(VERSION_REQ);
		}
	}

	/** The wrapper's version (0), key (1), card count (2) and description (3). */
	public static class VersionResponseMessage extends RilMessage {
		VersionResponseMessage() {
			super(VERSION_RESP);
		}

		public int getVersion() {
			return getNumber(0);
		}

		public int getKey() {
			return getNumber(1);
		}

		public int getCardCount() {
			return getNumber(2);
		}

		public String getDescription() {
			return new String(get(3), UTF_8);
		}
	}

	/** CONNECT_REQ with the largest message size the app takes. */
	public static class ConnectRequestMessage extends RilMessage {
		public ConnectRequestMessage() {
			super(CONNECT_REQ);
			put(PARAM_MAX_MSG_SIZE, new byte[] { 0x01, 0x00 });
		}
	}

	/** CONNECT_RESP; 0 = OK. */
	public static class ConnectResponseMessage extends RilMessage {
		ConnectResponseMessage() {
			super(CONNECT_RESP);
		}

		public int getConnectionStatus() {
			return getNumber(PARAM_CONNECTION_STATUS);
		}
	}

	/** STATUS_IND. */
	public static class StatusIndicationMessage extends RilMessage {
		/** StatusChange "card reset". */
		public static final int CARD_RESET = 0x01;

		StatusIndicationMessage() {
			super(STATUS_IND);
		}

		public int getStatusChange() {
			return getNumber(PARAM_STATUS_CHANGE);
		}
	}

	/** TRANSFER_ATR_REQ. */
	public static class TransferAtrRequestMessage extends RilMessage {
		public TransferAtrRequestMessage() {
			super(TRANSFER_ATR_REQ);
		}
	}

	/** TRANSFER_ATR_RESP; 0 = OK. */
	public static class TransferAtrResponseMessage extends RilMessage {
		TransferAtrResponseMessage() {
			super(TRANSFER_ATR_RESP);
		}

		public int getResultCode() {
			return getNumber(PARAM_RESULT_CODE);
		}
	}

	/** DISCONNECT_REQ. */
	public static class DisconnectRequestMessage extends RilMessage {
		public DisconnectRequestMessage() {
			super(DISCONNECT_REQ);
		}
	}

	/** DISCONNECT_RESP. */
	public static class DisconnectResponseMessage extends RilMessage {
		DisconnectResponseMessage() {
			super(DISCONNECT_RESP);
		}
	}
}
