package com.renriza.im;

import java.util.Hashtable;

/**
 * A user or device with a set of state flags. The constants below are distinct bits that combine
 * in m_type.
 */
public class IMUser
{
	/**
	 * Offline user indicator.
	 */
	public static final int OFFLINE = 0x01;

	/**
	 * Connected user indicator.
	 */
	public static final int ONLINE = 0x02;

	/**
	 * User has mic indicator.
	 */
	public static final int AUDIO = 0x4000;

	/**
	 * User has video indicator.
	 */
	public static final int VIDEO = 0x2000;
	
	/**
	 * indicate the device is disabled
	 */
	public static final int DEVICE_DISABLED = 0x20000;
	
	/**
	 * private device
	 */
	public static final int DEVICE_PRIVATE = 0x40000;

	/**
	 * User unique name.
	 */
	private String m_uname = null;

	/**
	 * Display Name of this user.
	 */
	private String m_dispname = null;

	/**
	 * user type, please use the above flag constants.
	 */
	private int m_type = 0;

	/**
	 * user listener.
	 */
	private IMUserListener m_listener = null;
	
	/**
	 * is it a public IMUser?
	 */
	private boolean m_isPublic = false;
	
	/**
	 * is it an IMUser or device?
	 * it's an IMUser
	 */
	private boolean m_isUser = true; 
	
	private boolean m_isMyAutodonk = false;
	
	/**
	 * Key and value are both the uname, so the value lookup in isInSharedTo matches a key lookup.
	 * Hashtable rejects a null uname with NullPointerException.
	 */
	private Hashtable<String, String> m_sharedTo = new Hashtable<String, String>();


	/**
	 * public constructor.
	 *
	 * @param name User unique name.
	 * @param disp User display name.
	 * @param type User type
	 */
	public IMUser(String name, String disp, int type)
	{
		m_uname = name;
		m_dispname = disp;
		m_type = type;
	}

	public void fireUserAdded()
	{
		if (m_listener != null)
			m_listener.userAdded(this);
	}
	
	public void fireUserRemoved()
	{
		if (m_listener != null)
			m_listener.userRemoved(this);
	}
	/**
	 * get the user unique name.
	 */
	public String getUname()
	{
		return m_uname;
	}

	/**
	 * get the user display name.
	 */
	public String getDispName()
	{
		return m_dispname;
	}

	/**
	 * set the user unique name.
	 */
	public void setUname(String name)
	{
		m_uname = name;
	}

	/**
	 * set the user display name.
	 */
	public void setDispName(String s)
	{
		m_dispname = s;
	}

	/**
	 * set the flag-type of this user.
	 */
	public void setType(int type)
	{
		int oldType = m_type;
		
		m_type = type;

		fireUserChanged(oldType);
	}

	/**
	 * add flag-type to this user.
	 */
	public void addType(int type)
	{
		int oldType = m_type;
		
		// For example, type 0x02 plus VIDEO gives 0x2002, and the listener gets oldType 0x02.
		// Adding a bit that is already set fires nothing unless the old type was 0.
		m_type |= type;
		
		fireUserChanged(oldType);
	}

	/**
	 * remove flag-type from this user.
	 */
	public void removeType(int type)
	{
		int oldType = m_type;
		
		m_type &= ~type;
		
		fireUserChanged(oldType);
	}

	/**
	 * Tests if flag-type matches this user.
	 */
	public boolean is(int type)
	{
		// True only if every bit of type is set, so is(ONLINE | VIDEO) needs both bits. is(0) is
		// always true.
		return ((m_type & type) == type);
	}

	/**
	 * Tests if this user is offline.
	 */
	public boolean isOffline()
	{
		return is(OFFLINE);
	}

	/**
	 * Tests if this user is online.
	 */
	public boolean isOnline()
	{
		return is(ONLINE);
	}
	
	/**
	 * Tests if this user has video.
	 */
	public boolean isVideo()
	{
		return is(VIDEO);
	}
	
	/**
	 * Tests if this device is disabled
	 */
	public boolean isDisabledDevice(){
		return is(DEVICE_DISABLED);
	}
	/**
	 * Tests if this device is private
	 */
	public boolean isPrivateDevice(){
		return is(DEVICE_PRIVATE);
	}
	


	/**
	 * UserListener setter.
	 */
	public void setListener(IMUserListener li)
	{
		m_listener = li;
	}

	/**
	 * fire UserListener.
	 */
	private void fireUserChanged(int oldType)
	{
		// non-changed non-initially event, ignore
		if ((oldType == m_type) && (oldType != 0))
			return;

		// An old type of 0 always fires, so the first setType reaches the listener even when the
		// new type is also 0.
		if (m_listener != null)
			m_listener.userChanged(this, oldType);
	}
	
	/**
	 * to display in list
	 */
	public String toString(){
		// Returns null if the display name is null.
		return m_dispname;
	}
	
	/**
	 * set this is public IMUser or not
	 */
	public void setIsPublic(boolean b){
		m_isPublic = b;
	}
	/**
	 * is this a public IMUser?
	 */
	public boolean isPublic(){
		return m_isPublic;
	}
	public boolean isUser(){return m_isUser;}
	
	public void setIsUser(boolean b){m_isUser = b;}
	
	public boolean isMyAutodonk(){return m_isMyAutodonk;}
	
	public void setIsMyAutodonk(boolean b){m_isMyAutodonk = b;}
	
	public void addSharedTo(String uname){m_sharedTo.put(uname, uname);}
	
	public void removeSharedTo(String uname){m_sharedTo.remove(uname);}
	
	public boolean isInSharedTo(String uname){return m_sharedTo.contains(uname);}
}
