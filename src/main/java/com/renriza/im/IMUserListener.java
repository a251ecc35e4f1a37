package com.renriza.im;

/**
 * Listener interface sent by IMUser.
 */
public interface IMUserListener 
{
	/**
	 * This method is invoked when a user is added.
	 */
	void userAdded(IMUser u);

	/**
	 * This method is invoked when a user is removed.
	 */
	void userRemoved(IMUser u);

	/**
	 * This method is invoked when a user is changed.
	 */
	void userChanged(IMUser u, int oldType);
}
