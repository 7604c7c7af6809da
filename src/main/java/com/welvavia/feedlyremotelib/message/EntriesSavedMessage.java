package com.welvavia.feedlyremotelib.message;

/**
 * The outcome of tagging entries: 0 success, 2 no session, else the error type.
 */
public class EntriesSavedMessage implements IRemoteViewMessage {
	private static final long serialVersionUID = 1L;
	private final String fDownloadCategory;
	private final byte fStatus;

	public EntriesSavedMessage(String downloadCategory, byte status) {
		fDownloadCategory = downloadCategory;
		fStatus = status;
	}

	@Override
	public byte type() {
		// Must match the codes listed in IRemoteViewMessage.type.
		return 3;
	}

	public byte getStatus() {
		return fStatus;
	}
}
