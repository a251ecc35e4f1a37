package com.renriza.im;

import java.util.StringTokenizer;

import com.sysalor.cxs.util.ByteBuffer;

/**
 * Listener interface sent by ConnectionManager for the commands and binary data it receives.
 */
public interface CommandListener
{
	/**
	 * This method is invoked for a text command from srcId; st holds the tokens after cmd.
	 */
	void parseCmdData(String cmd, String srcId, StringTokenizer st, String fullCmdString);

	/**
	 * This method is invoked for binary data.
	 */
	void parseBinaryData(ByteBuffer bb);
}
