package com.renriza.im;

/**
 * Listener interface sent by ContactManager when the session signs in or out.
 */
public interface SessionListener
{
	/**
	 * This method is invoked when the sign-in succeeds.
	 */
	void loggedIn();

	/**
	 * This method is invoked when the session ends or the sign-in fails; msg tells why.
	 */
	void loggedOut(int state, String msg);
}
