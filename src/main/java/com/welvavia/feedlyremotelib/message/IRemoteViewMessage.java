package com.welvavia.feedlyremotelib.message;

import java.io.Serializable;

/**
 * A result of the library, carried in RemoteViewUtils.INTENT_EXTRA_MSG.
 */
public interface IRemoteViewMessage extends Serializable {
	/**
	 * @return 0 entries downloaded, 1 image downloaded, 2 entries marked as read, 3 entries saved
	 */
	byte type();
}
